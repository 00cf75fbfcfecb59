package es.ellarix.gymup.io;

import android.location.Location;

import es.ellarix.gymup.model.RatingGroup;
import es.ellarix.gymup.model.TestObject;
import es.ellarix.gymup.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-memory data shared between screens for the life of the process: the pending forms and rating
 * groups, the message recipients, the last location fix and the selected menu entry.
 */
public class DataStore {

    private static DataStore sInstance;

    public List<TestObject> mTests = new ArrayList<>();
    public List<RatingGroup> mRatingGroups = new ArrayList<>();
    public long testTimestamp;
    public List<User> allMessageUsers = new ArrayList<>();
    public HashMap<Long, List<User>> allMessageUsersByBusiness = new HashMap<>();
    public Location mLastLocation;
    public String selectedMenuItem;

    public static synchronized DataStore getInstance() {
        if (sInstance == null) {
            sInstance = new DataStore();
        }
        return sInstance;
    }
}
