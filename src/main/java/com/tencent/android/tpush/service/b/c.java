/*
 * Runnable that passes its owner's fields d, b and c to a.access$16400 when run.
 */
package com.tencent.android.tpush.service.b;

class c implements Runnable {
    final b a_3;

    c(b owner) {
        this.a_3 = owner;
    }

    @Override
    public void run() {
        a.access$16400(this.a_3.d, this.a_3.b, this.a_3.c);
    }
}
