/*
 * Runnable that calls a.access$17600 with its owner's b and a_3 fields and null as the third
 * argument.
 */
package com.tencent.android.tpush.service.b;

class e implements Runnable {
    final d a_3;

    e(d owner) {
        this.a_3 = owner;
    }

    @Override
    public void run() {
        a.access$17600(this.a_3.b, this.a_3.a_3, null);
    }
}
