package callara.client.android.standin;

import com.google.gson.Gson;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.AppBean;
import callara.client.android.library.bean.DiseaseBean;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.GameBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.http.bean.SysUserInfoBean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Data only the server holds (stand-in server, tests and the start class): read from catalogue.json beside this
 * class, with "{base}" in its strings replaced by the server's base URL.
 */
public class Catalogue {

    public static class Version {
        public String version;
        public int versionCode;
        /** Clients below this version must update. */
        public int minVersionCode;
        public String url;
        public String content;
    }

    public static class Goods {
        public long id;
        public String name;
        public String icon;
        public int coinCount;
        public int repertoryCount;
        public int accountExchangeLimit;
    }

    /** A news push of the news account: a cover picture and its articles. */
    public static class NewsPush {
        public String image;
        public long[] newsIds;
    }

    /** A breed's standard of the weight tool: adult weight (kg) by gender and its descriptions. */
    public static class WeightStandard {
        public float male;
        public float female;
        public String weightDesc;
        public String heightDesc;
    }

    public static class Expert extends ExpertBean {
        /** Help categories the expert answers (1 medical, 2 care, 3 training, 4 other). */
        public int[] types;
    }

    public Version version;
    public Map<Integer, String> cities;
    public List<SysUserInfoBean> systemUsers;
    public List<PetRaceBean> races;
    public List<PetBreedBean> breeds;
    public List<Integer> hotBreeds;
    /** The reduced breed list of the weight tool (/pet/breed type 2). */
    public List<Integer> weightBreeds;
    /** The weight tool's standards by breed id. */
    public Map<Integer, WeightStandard> weightStandards;
    /** Share of the adult weight by age in months (3..12; 1000 = adult). */
    public Map<Integer, Float> weightGrowth;
    /** The ages of the age tool (months: 1..12, then whole years). */
    public List<Integer> petAges;
    /** Human age (months) for each of petAges, by "petType:bodySize" (dogs) or "petType" (cats). */
    public Map<String, List<Integer>> humanAges;
    /** By race id. */
    public Map<Integer, List<PetFoodBean>> foods;
    /** By race id. */
    public Map<Integer, List<DiseaseBean>> diseases;
    public List<NewsInfoBean> news;
    public List<NewsPush> newsPushes;
    public List<GameBean> games;
    public List<AppBean> apps;
    public List<Goods> goods;
    public List<ScoreTaskBean> tasks;
    public List<Expert> experts;
    public List<AdBean> ads;

    static Catalogue load(Gson gson, String base) throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            // stubs/server is a source root only: read the file from the project directory
            in = new FileInputStream("stubs/server/callara/client/android/standin/catalogue.json");
        }
        try {
            return gson.fromJson(IOUtils.toString(in, "UTF-8").replace("{base}", base), Catalogue.class);
        } finally {
            in.close();
        }
    }

    public PetBreedBean breed(int id) {
        for (PetBreedBean breed : breeds) {
            if (breed.id == id) {
                return breed;
            }
        }
        return null;
    }

    public ScoreTaskBean task(int taskType) {
        for (ScoreTaskBean task : tasks) {
            if (task.taskType == taskType) {
                return task;
            }
        }
        return null;
    }
}
