/*
 * Drives the nearby-pets list with its gender and breed filter, and the nearby-people list,
 * against the server state that Stage.servers() exposes. The neighbour helper writes users with
 * coordinates and pets straight into that state. The tests then open the screens through Stage and
 * FindStage, wait on adapter contents with Stage.until, and read rows back through the ListView
 * adapters. The people test first feeds a simulated GPS location through the platform
 * LocationManager. It waits until ClientLocationManager holds that location before it opens the
 * friends screen.
 */
package callara.client.android.petstar.ui.find.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.NearPetBean;
import callara.client.android.library.bean.NearUserBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.petstar.ui.message.InviteFriendActivity;
import callara.client.android.petstar.ui.pet.me.PetBreedChoiceThreeActivity;
import callara.client.android.standin.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pets and people near the user: the find tab's "附近萌宠" with its filter, "附近的人" of the friends screen. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /** A user on the server at a place (degrees), with pets of the given breeds and genders. */
    private static State.User neighbour(String mobile, double lat, double lng, int[]... pets) {
        State state = Stage.servers().state;
        // The nickname is "n" plus the number's digits from index 7, so 13800080051 gives n0051.
        State.User user = Stage.user(mobile, "secret1", "n" + mobile.substring(7));
        // Coordinates are stored as integer micro-degrees: 31.23 becomes about 31230000, and the
        // cast truncates any fraction left by the multiplication.
        user.lat = (long) (lat * 1e6);
        user.lng = (long) (lng * 1e6);
        // Each varargs entry is a pair, {breed id, gender}; a call with no pairs makes a user with
        // no pets.
        for (int[] breedAndGender : pets) {
            State.Pet pet = Stage.pet(user, null, breedAndGender[0]);
            // Name and gender are written while holding the state object's monitor, so code
            // reading the state under the same lock sees both written together.
            synchronized (state) {
                // Pet names derive from their ids, so pet 7 becomes pet7 and the names are as
                // distinct as the ids.
                pet.name = "pet" + pet.id;
                pet.gender = breedAndGender[1];
            }
        }
        return user;
    }

    /**
     * Collects the names of the NearPetBean rows in adapter order; rows of any other type are
     * skipped, so the result counts pets only and is empty for an empty adapter.
     */
    private static List<String> petNames(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof NearPetBean) {
                names.add(((NearPetBean) row).pet.name);
            }
        }
        return names;
    }

    @Test
    public void listsPetsNearbyAndFiltersThemByGenderAndBreed() throws Exception {
        State state = Stage.servers().state;
        // Three pets in all: breed 1 gender 1, breed 101 gender 2, and below breed 1 gender 2;
        // only the last passes the girl and breed 1 filter applied later.
        neighbour("13800080051", 31.23, 121.47, new int[] {1, 1}, new int[] {101, 2});
        State.User other = neighbour("13800080052", 31.24, 121.48, new int[] {1, 2});
        // The pet expected to survive the filter is read from the state, so the assertion does not
        // depend on the id the pet was given.
        String wanted = state.petsOf(other.uid).get(0).name;
        final SquareNearPetActivity near = FindStage.open("13800080053", R.id.near_layout, SquareNearPetActivity.class);
        final ListView list = (ListView) near.findViewById(R.id.recycler_view);
        Stage.until(() -> petNames(list).contains(wanted));
        // Using >= rather than == keeps the check true if the list also shows pets other than
        // these three.
        assertTrue(petNames(list).size() >= 3);

        // The title bar's right button leads to the filter screen, where nested pickers choose
        // race 1 and then breed 1 to fill the breed field.
        Stage.click(near, R.id.title_bar_right);
        FindStage.choose(near, SquareNearPetFilterActivity.class, filter -> {
            Stage.click(filter, R.id.sex_girl);
            Stage.click(filter, R.id.breed_layout);
            FindStage.choose(filter, NearPetFilterChoiceRaceActivity.class, races -> {
                ListView raceList = (ListView) races.findViewById(R.id.breed_recycler_view);
                Stage.until(() -> raceList.getAdapter().getCount() == 3); // 不限 and two races
                Stage.tapRow(raceList, row -> ((PetRaceBean) row).id == 1);
                FindStage.choose(races, PetBreedChoiceThreeActivity.class,
                        breeds -> Stage.tapRow(FindStage.letterList(breeds), row -> ((PetBreedBean) row).id == 1));
            });
            // Breed id 1 comes back into the filter under this display name.
            assertEquals("金毛寻回犬", ((TextView) filter.findViewById(R.id.breed_name)).getText().toString());
            Stage.click(filter, R.id.title_bar_right);
        });
        // Tracing the filter: pet {1,1} fails on gender, {101,2} fails on breed, and {1,2} passes,
        // so exactly one row remains.
        Stage.until(() -> petNames(list).size() == 1);
        assertEquals(wanted, petNames(list).get(0));
    }

    @Test
    public void listsPeopleNearTheHostsLocation() throws Exception {
        // The host will sit at 30.0,120.0, so this neighbour is 0.01 degrees of latitude north
        // (about 1.1 km) and the other is 5 degrees north (roughly 556 km); the first is expected
        // to sort first.
        State.User neighbour = neighbour("13800080054", 30.01, 120.0, new int[] {5, 1});
        neighbour("13800080055", 35.0, 120.0);
        Stage.login("13800080056", "me");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation delivers only to listeners already registered, so the provider is
        // enabled and the app asks for a location before the location is simulated.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseApplication.app.requestLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.0);
        here.setLongitude(120.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // The simulated location must reach ClientLocationManager before the friends screen opens,
        // and its latitude shows it is the simulated one.
        Stage.until(() -> ClientLocationManager.getInstance().getLastClientLocation() != null);
        ClientLocation saved = ClientLocationManager.getInstance().getLastClientLocation();
        assertEquals(30.0, saved.latitude, 1e-9);

        InviteFriendActivity friends = Stage.start(InviteFriendActivity.class, new Intent(RuntimeEnvironment.getApplication(), InviteFriendActivity.class));
        Stage.click(friends, R.id.near_user_layout);
        final NearUsersActivity near = Stage.next(friends, NearUsersActivity.class);
        final ListView list = (ListView) near.findViewById(R.id.recycler_view);
        Stage.until(() -> list.getAdapter().getCount() > 1); // and the footer
        NearUserBean nearest = (NearUserBean) list.getAdapter().getItem(0);
        assertEquals(neighbour.uid, nearest.uid);
        // 0.01 degrees of latitude is about 1.11 km, shown to one decimal as 1.1km.
        assertEquals("1.1km", ((TextView) list.getChildAt(0).findViewById(R.id.distance)).getText().toString());
    }
}
