package callara.client.android.petstar.ui.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    @Test
    public void showsMyProfileSummary() throws Exception {
        Stage.login("13810000001", "summary");
        State.User me = Profiles.me("13810000001");
        State.User fan = Stage.user("13810000002", "secret1", "fan");
        State.User idol = Stage.user("13810000003", "secret1", "idol");
        Profiles.follow(fan, me);
        Profiles.follow(me, idol);
        Profiles.like(fan, Profiles.share(Profiles.pet(me, "Lucky", 1)));

        MainActivity main = Stage.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stage.click(main, R.id.tab_me);
        TextView fans = (TextView) main.findViewById(R.id.fans_num);
        Stage.until(() -> "粉丝 1".equals(fans.getText().toString()));
        assertEquals("summary", ((TextView) main.findViewById(R.id.nickname)).getText().toString());
        assertEquals(String.valueOf(me.uid), ((TextView) main.findViewById(R.id.uid)).getText().toString());
        assertEquals("关注 1", ((TextView) main.findViewById(R.id.attention_num)).getText().toString());
        assertEquals("被赞 1", ((TextView) main.findViewById(R.id.like_num)).getText().toString());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.add_pets_layout)).getChildCount());

        Stage.click(main, R.id.pets_layout);
        Stage.next(main, MyPetListActivity.class);
    }
}
