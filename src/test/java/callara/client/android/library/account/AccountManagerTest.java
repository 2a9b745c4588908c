/*
 * Checks that an account saved with updateToLoginAccount is read back by a newly built
 * AccountManager, which acts like an app restart. It also checks that after clearLoginAccount, yet
 * another new manager reports a visitor account. Robolectric provides the Android runtime the
 * manager needs.
 */
package callara.client.android.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.bean.PetBean;

import java.lang.reflect.Constructor;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void theLoginAccountOutlivesARestartUntilCleared() throws Exception {
        Account account = Account.newAccount(20001);
        account.setUid(20001);
        account.setUserName("13800000000");
        account.setSessionKey("s-1");
        PetBean pet = new PetBean();
        pet.id = 7;
        pet.name = "Mimi";
        account.setPets(Collections.singletonList(pet));
        account.updateToLoginAccount();

        // A second manager, built after saving, must load the account from storage and not from
        // the first instance's memory.
        AccountManager restarted = newManager();
        Account loaded = restarted.getLoginAccount();
        assertEquals(20001, loaded.getUid());
        assertEquals(account.getUuid(), loaded.getUuid());
        assertEquals("s-1", loaded.getSessionKey());
        assertEquals("Mimi", loaded.getPets().get(0).name);

        restarted.clearLoginAccount();
        // A third manager is asked, so the clearing must have been persisted, not only applied to
        // the instance that cleared it.
        assertTrue(newManager().getLoginAccount().isVistor());
    }

    private static AccountManager newManager() throws Exception {
        // The constructor is not public, so reflection is used to get a new instance each time
        // this is called.
        Constructor<AccountManager> constructor = AccountManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
