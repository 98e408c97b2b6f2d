package rm.aa.adremover;

import adblock.AdBlockManager;
import crypto.Decryptor;
import lifecycle.ActivityLifecycleListener;

import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.sdk.unity.helper.UnityApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class RMApplication extends UnityApplication {
    @Override
    public final void onCreate() {
        super.onCreate();
        AdBlockManager adBlockManager = AdBlockManager.getInstance();
        try {
            // Read the encrypted entry list from assets, decrypt it and register each entry.
            InputStream inputStream = getAssets().open(Decryptor.decrypt("",""));
            StringBuffer keywordsStr = new StringBuffer();
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    keywordsStr.append(line);
                }
                inputStream.close();
            }
            if(!TextUtils.isEmpty(keywordsStr.toString())) {
                String decryptD = Decryptor.decrypt(keywordsStr.toString(), Decryptor.decrypt("",""));
                JSONArray jsonArray = new JSONArray(decryptD);
                for(int i=0;i<jsonArray.length();i++) {
                    adBlockManager.urls.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            Log.w(Decryptor.decrypt("",""), Decryptor.decrypt("","")+e);
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }
}
