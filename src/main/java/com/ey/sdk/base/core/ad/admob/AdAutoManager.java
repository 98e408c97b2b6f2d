package com.ey.sdk.base.core.ad.admob;

import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.common.utils.ToolUtils;
import com.ey.sdk.base.model.AdType;
import com.ey.sdk.base.model.EasyParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdAutoManager {
	public int showCount = 0;		//shows since the last reset
	public int tryShowCount = 0;	//show attempts since the last reset
	public int tryShowAll = 0;		//show attempts in total
	public float ecpmAll = 0;		//summed revenue since the last reset
	public float realEcpm = 0 ;	//ecpm level last used for the pos ids
	public int downDx = 0;		//how many levels the pos ids were moved down
	public String posIdRecord = "";//record of the chosen pos id indexes

	public String autoData;
	public String downUpData;
	public JSONObject autoJson;
	public Context context;
	public static AdAutoManager instance;
	public boolean autoOpen=false;
	public boolean newUser = false;
	public boolean netAvailable = true;
	public int skipCount = 0;

	public String lowInterPosIds = "";
	public String lowNativePosIds = "";

	public static AdAutoManager getInstance(){
		if(instance == null){
			instance = new AdAutoManager();
		}
		return instance;
	}

	public void init(Context context){
		Log.d("admob auto ===================== init");
		this.context = context;
		this.autoOpen = StoreUtils.getBoolean(context, "admob_auto_open", false);

		this.showCount = StoreUtils.getInt(this.context, "admob_show_count", 0);
		this.ecpmAll = StoreUtils.getFloat(this.context, "admob_ecpm_all", 0f);
		this.realEcpm = StoreUtils.getFloat(this.context, "admob_real_ecpm", 0f);

        this.tryShowAll = StoreUtils.getInt(this.context, "admob_try_show_all", 0);
		this.tryShowCount = StoreUtils.getInt(this.context, "admob_try_show_count", 0);

		this.autoData = StoreUtils.getString(this.context, "admob_auto_data");
		this.downUpData = StoreUtils.getString(this.context, "ad_auto_downup");
		this.downDx = StoreUtils.getInt(this.context, "ad_auto_downdx", 0);

		if(!TextUtils.isEmpty(this.autoData)){
			this.parseAutoData();
		}

		// tryShowAll is never reset, so a user stays new only until their first five show
		// attempts.
		if(this.tryShowAll<5){
			this.newUser = true;
		}

		Log.d("admob auto show count ===================== "+this.showCount);
		Log.d("admob auto try show count ===================== "+this.tryShowCount);
		Log.d("admob auto try show all ===================== "+this.tryShowAll);
		Log.d("admob auto ecpm all ===================== "+String.format("%.10f",this.ecpmAll));
		Log.d("admob auto ecpm real ===================== "+this.realEcpm);
		Log.d("admob auto ===================== is new user:"+this.newUser);
	}

	/**
	 * Return user data information
	 */
	public final String getShowInfo(){
		// The rate is a percentage of tries that became shows, and it is 0 when either count is 0.
		return "isNewUser:"+this.newUser+
				",idl:"+this.posIdRecord+
				",downDx:"+this.downDx+
				",ecpmLv:"+this.realEcpm+
				",tryshowAll:"+this.tryShowAll+
				",showCnt:"+this.showCount+
				",tryShowCnt:"+this.tryShowCount+
				",rate:"+(this.showCount!=0 && this.tryShowCount!=0?this.showCount*100f/(1.0f*this.tryShowCount):0f);
	}

	public boolean isAutoOpen(){
		return this.autoOpen;
	}

	public final void parseAutoData(){
		try {
			if(TextUtils.isEmpty(this.autoData)){
				Log.d("admob auto ===================== data is null");
				return;
			}
			this.autoJson = new JSONObject(this.autoData);
			// Any non-empty config turns the automatic control on. An empty object leaves the
			// current flag as it is.
			if(this.autoJson.length()>0) {
				this.autoOpen = true;
				StoreUtils.putBoolean(this.context, "admob_auto_open", true);
			}
			Log.d("admob auto ===================== flag:"+this.autoOpen);

			Log.i("admob auto ===================== data:"+this.autoData);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void reportShowData(){
		try {
			if(!this.autoOpen) return;
			JSONObject data = new JSONObject();
			data.put("show_data",this.getShowInfo());
			Log.d("admob auto ===================== report:"+data.toString());
			//上报自动控制数据
			EventReporter.getInstance().reportEvent(10,"admob_lt_event",data);
		}catch (Exception e){
			e.printStackTrace();

		}
	}

	/**
	 * 重置数据
	 */
	public final void resetData(){
		Log.d("admob auot ===================== reset data");
		this.showCount = 0;
		this.skipCount = 0;
		this.ecpmAll = 0;
		this.tryShowCount = 0;

		StoreUtils.putInt(this.context, "admob_try_show_count", this.tryShowCount);
		StoreUtils.putInt(this.context, "admob_show_count", this.showCount);
		StoreUtils.putFloat(this.context, "admob_ecpm_all", this.ecpmAll);
	}

	public void onTryShow(){
		// Attempts are not counted while the network is down, so offline failures do not lower the
		// show rate.
		if(this.autoOpen && this.netAvailable){
			this.tryShowAll++;
			this.tryShowCount++;
			if(this.tryShowAll>=5) this.newUser = false;
			if(this.context!=null){
				StoreUtils.putInt(this.context, "admob_try_show_count", this.tryShowCount);
				StoreUtils.putInt(this.context, "admob_try_show_all", this.tryShowAll);
			}
		}
		Log.d("admob auto ===================== try show : "+tryShowCount);
	}

	public void onShow(float revenue){
		if(this.autoOpen && this.netAvailable) {
			this.addEcpm(revenue);
			this.showCount++;
			this.skipCount = 0;
			if(this.context!=null) StoreUtils.putInt(this.context, "admob_show_count", this.showCount);
		}
		Log.d("admob auto ===================== show : "+showCount);
	}

	/**
	 * local config settings
	 * @param params
	 */
	public void onLocalParams(EasyParams params){
		// Local values only fill in data that the stored remote config has not already set. Low
		// pos ids are always taken from the local values.
		if(params.contains("ad_local_data") && TextUtils.isEmpty(this.autoData)) {
			this.autoData = params.getString("ad_local_data");
			this.parseAutoData();
		}
		//up and down data
		if(params.contains("ad_local_downup") && TextUtils.isEmpty(this.downUpData)){
			this.downUpData = params.getString("ad_local_downup");
			Log.i("admob auto ===================== local downup:"+this.downUpData);
		}
		//inters ids
		if(params.contains("ad_low_inters")){
			this.lowInterPosIds = params.getString("ad_low_inters");
			Log.i("admob auto ===================== low inter posIds:"+this.lowInterPosIds);
		}
		//natvie ids
		if(params.contains("ad_low_natives")){
			this.lowNativePosIds = params.getString("ad_low_natives");
			Log.i("admob auto ===================== low native posIds:"+this.lowNativePosIds);
		}

        this.dispatchAds(1);
	}

	/**
	 * remote config
	 * @param json
	 */
	public void onRemoteConfig(JSONObject json){
		try {
			Log.d("admob auto ===================== remote key");
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String next = keys.next();
				// Keys are matched with contains, so any key that includes this text is applied.
				// The data is only stored and parsed again when it has changed.
				if (next.contains("ad_auto_control_data")) {
					Log.i("admob auto ===================== remote data:"+json.optString(next));
					if(!json.optString(next).equals(this.autoData)){
						this.autoData = json.optString(next);
						StoreUtils.putString(this.context,"admob_auto_data",this.autoData);
						this.parseAutoData();
					}
				}
				if(next.contains("ad_auto_downup")){
					Log.i("admob auto ===================== remote local downup:"+json.optString(next));
					if(!json.optString(next).equals(this.downUpData)){
						this.downUpData = json.optString(next);
						StoreUtils.putString(this.context,"ad_auto_downup",this.downUpData);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 广告分发
	 * @param flag
	 */
	public void dispatchAds(int flag){
		if(!this.autoOpen) return;

		boolean success = false;
		Map<AdType, List<String>> listMap = new HashMap<>();

		// flag 0 means repeated show failures. It falls back to the default lowest position and
		// always resets the counters.
		if(flag == 0){
			Log.d("admob auto ===================== show fail three");
			listMap.putAll(this.buildPosIds(0f,0));
			success = true;
		}else {
			// Users with fewer than five show attempts in total only get a report, and their pos
			// ids are left unchanged.
			if (this.newUser) {
				Log.d("admob auto ===================== set posid limit for new user");
				this.reportShowData();
				return;
			} else {
				// Percentage of show attempts that ended in a show, capped at 100. Example: 3
				// shows from 5 tries gives 60.
				float rate = this.showCount!=0 && this.tryShowCount!=0?(this.showCount*100f / (this.tryShowCount*1.0f)):0f;//show 占比
				rate = Math.min(rate,100f);
				Log.d("admob auto show rate ===================== "+rate);
				//达到配置次数
				if(this.tryShowCount>=5){
					// Summed revenue times 1000 over the number of shows. Example: 0.02 over 5
					// shows gives 4.0.
					float avg = this.ecpmAll!=0 && this.showCount!=0?(this.ecpmAll*1000/(this.showCount*1.0f)):0f;//平均ecpm
					// A rate of 70 or more, and also a rate from 60 up to 70, keeps dx 0. Below 40
					// moves down two levels, and 40 up to 60 moves down one.
					if(rate>=70){
						listMap.putAll(this.buildPosIds(avg,0));
					}else if(rate>=0 && rate<40){
						listMap.putAll(this.buildPosIds(avg,2));
					}else if(rate>=40 && rate<60){
						listMap.putAll(this.buildPosIds(avg,1));
					}else{
						listMap.putAll(this.buildPosIds(avg,0));
					}
				}else{
					listMap.putAll(this.buildPosIds(this.realEcpm, this.downDx));//传入ecpm等级
				}
			}
		}

		if(listMap.size()>0) {
			this.reportShowData();
			// Counters are cleared only after a full five-try window or a fallback, so partial
			// windows keep counting.
			if((this.tryShowCount>=5) || flag == 0 ) this.resetData();
		}
		AdPosIdController.getInstance().updatePosIds(listMap, success);
	}

	/**
	 * 构建posId列表
	 * @param ecpm 广告ecpm
	 * @param dx 广告down轮次
	 */
	public final Map<AdType, List<String>> buildPosIds(float ecpm, int dx){
		Map<AdType, List<String>> map = new HashMap<>();
		List<String> listI = new ArrayList<>();
		List<String> listN = new ArrayList<>();

		try {
			this.posIdRecord = "";
			Log.i("admob auto =================================== ecpm:"+ecpm);

			// dx is kept and stored before any list is built, so it is kept even when the parse
			// below throws.
			this.downDx = dx;
			StoreUtils.putInt(this.context, "ad_auto_downdx", dx);

			// ecpm 0 means no average is known (first call, a reset after repeated failures, or no
			// shows), so the default lowest position is used.
			if(ecpm!=0){
				JSONArray jsonArrayInter = this.autoJson.optJSONArray("data_inter");
				for(int i = 0;i<jsonArrayInter.length();i++){
					JSONObject index = jsonArrayInter.getJSONObject(i);
					String ecpmStr = index.getString("ecpm");
					String[] ecpms = ecpmStr.split("-");
					if(ecpm >= Float.parseFloat(ecpms[0]) && ecpm < Float.parseFloat(ecpms[1])){
						Log.i("admob auto =================================== find inter index:"+(i+1));
						// Moves dx levels toward index 0 but never below it. The loop index is
						// reassigned here, so the break below is what keeps the loop from going on
						// with the shifted index.
						i = Math.max(i-dx,0);
						Log.i("admob auto =================================== dx inter index:"+(dx));

						if(!TextUtils.isEmpty(this.downUpData)) {
							// downUpData is "up;down", for example "2;1": up to two higher
							// entries, the chosen one, then one lower entry. Both parts must be
							// present and parse as integers, or the whole build stops in the
							// catch.
							String[] split = this.downUpData.split(";");
							//构建upData数据
							for(int j = Integer.parseInt(split[0]);j>0;j--){
								if(i+j<jsonArrayInter.length()) {
									listI.add(jsonArrayInter.getJSONObject(i + j).getString("posid"));
									this.posIdRecord += (i + j+1);
								}
							}
							boolean hasFirst = false;
							//当前索引为0，用I号
							if(i==0){
								hasFirst = true;
								if(!TextUtils.isEmpty(this.lowInterPosIds)) {
									this.posIdRecord += "I";
									listI.addAll(Arrays.asList(this.lowInterPosIds.split(";")));
								}
							}
							listI.add(jsonArrayInter.getJSONObject(i).getString("posid"));
							this.posIdRecord += (i+1);

							//构建downData数据
							int downCount = Integer.parseInt(split[1]);
							for(int j = 1;j<=downCount;j++){
								if(i-j>=0) {
									// Reaching index 0 while stepping down also counts as having
									// the first position. Here the low ids are added without an
									// "I" in the record.
									if(i-j == 0){
										hasFirst = true;
										//add the low inter pos ids
										if(!TextUtils.isEmpty(this.lowInterPosIds)) {
											listI.addAll(Arrays.asList(this.lowInterPosIds.split(";")));
										}
									}
									listI.add(jsonArrayInter.getJSONObject(i - j).getString("posid"));
									this.posIdRecord += (i - j+1);
								}
							}

							//index 0 not reached yet: append the low ids and the first position
							if(!hasFirst) {
								if(!TextUtils.isEmpty(this.lowInterPosIds)) {
									this.posIdRecord += "I";
									listI.addAll(Arrays.asList(this.lowInterPosIds.split(";")));
								}
								listI.add(jsonArrayInter.optJSONObject(0).getString("posid"));
							}
						}

						break;
					}
				}
				// The list is put in the map even when no range matched and the list is empty.
				map.put(AdType.Inters,listI);
				// Separates the inter indexes from the native indexes in the record.
				this.posIdRecord += "------";

				JSONArray jsonArrayNative = this.autoJson.optJSONArray("data_native");
				for(int i = 0;i<jsonArrayNative.length();i++){
					JSONObject index = jsonArrayNative.getJSONObject(i);
					String ecpmStr = index.getString("ecpm");
					String[] ecpms = ecpmStr.split("-");
					if(ecpm >= Float.parseFloat(ecpms[0]) && ecpm < Float.parseFloat(ecpms[1])){
						Log.i("admob auto =================================== find native index:"+(i+1));
						i = Math.max(i-dx,0);
						Log.i("admob auto =================================== dx native index:"+(dx));

						if(!TextUtils.isEmpty(this.downUpData)) {
							String[] split = this.downUpData.split(";");
							//构建upData数据
							for(int j = Integer.parseInt(split[0]);j>0;j--){
								if(i+j<jsonArrayNative.length()) {
									listN.add(jsonArrayNative.getJSONObject(i + j).getString("posid"));
									this.posIdRecord += (i + j+1);
								}
							}
							boolean hasFirst = false;
							//直接中0号位置获取，用N号
							if(i==0){
								hasFirst = true;
								if(!TextUtils.isEmpty(this.lowNativePosIds)) {
									this.posIdRecord += "N";
									listN.addAll(Arrays.asList(this.lowNativePosIds.split(";")));
								}
							}
							listN.add(jsonArrayNative.getJSONObject(i).getString("posid"));
							this.posIdRecord += (i+1);

							//构建downData数据
							int downCount = Integer.parseInt(split[1]);
							for(int j = 1;j<=downCount;j++){
								if(i-j>=0) {
									if(i-j == 0){
										hasFirst = true;
										//add the low native pos ids
										if(!TextUtils.isEmpty(this.lowNativePosIds)) {
											listN.addAll(Arrays.asList(this.lowNativePosIds.split(";")));
										}
									}
									listN.add(jsonArrayNative.getJSONObject(i - j).getString("posid"));
									this.posIdRecord += (i - j+1);
								}
							}

							//index 0 not reached yet: append the low ids and the first position
							if(!hasFirst) {
								if(!TextUtils.isEmpty(this.lowNativePosIds)) {
									this.posIdRecord += "N";
									listN.addAll(Arrays.asList(this.lowNativePosIds.split(";")));
								}
								listN.add(jsonArrayNative.optJSONObject(0).getString("posid"));
							}
						}

						break;
					}
				}
				map.put(AdType.Native,listN);
			}else{
				Log.i("admob auto =================================== default index:"+(0));

				//low inter and native ids, only when both are set
				if(!TextUtils.isEmpty(this.lowInterPosIds) && !TextUtils.isEmpty(this.lowNativePosIds)) {
					listI.addAll(Arrays.asList(this.lowInterPosIds.split(";")));
					listN.addAll(Arrays.asList(this.lowNativePosIds.split(";")));
				}

				//save inter pos ids
				JSONArray jsonArrayInter = this.autoJson.optJSONArray("data_inter");
				if(jsonArrayInter!=null) listI.add(jsonArrayInter.optJSONObject(0).getString("posid"));
				map.put(AdType.Inters, listI);

				//save native pos ids
				JSONArray jsonArrayNative = this.autoJson.optJSONArray("data_native");
				if(jsonArrayNative!=null) listN.add(jsonArrayNative.optJSONObject(0).getString("posid"));
				map.put(AdType.Native, listN);

				this.posIdRecord += "1-1";
			}
		}catch (Exception e){
			e.printStackTrace();
		}

        //ecpm记录是否重置
		if((listI.size()>0 || listN.size()>0) && ecpm!=this.realEcpm) {
			this.realEcpm = ecpm;
			StoreUtils.putFloat(this.context, "admob_real_ecpm", this.realEcpm);
		}

		Log.i("admob auto =================================== posId size_i:"+listI.size()+" size_n:"+listN.size()+" ecpmLv:"+this.realEcpm);
		return map;
	}

	public void onAdError(String errMsg){
		// Network-type errors stop counting tries, shows and skips until a later error is not
		// network related.
		if(!ToolUtils.getIsNetworkAvailable(this.context) || errMsg.contains("connecting to ad server") || errMsg.contains("Network error")){
			this.netAvailable = false;
		}else{
			this.netAvailable = true;
		}
	}

	public void onSkip(){
		if(this.autoOpen && this.netAvailable) {
			this.skipCount++;
		}
	}

	/**
	 * 记录ecpm数额
	 */
	public void addEcpm(float revenue){
		// Revenue is summed across shows since the last reset and saved at once, so the total
		// survives a restart.
		this.ecpmAll += revenue;
		StoreUtils.putFloat(this.context, "admob_ecpm_all", this.ecpmAll);
		Log.d("admob auto revenue ===================== cpm:"+this.ecpmAll);
	}
}
