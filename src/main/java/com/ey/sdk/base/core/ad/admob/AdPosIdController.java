package com.ey.sdk.base.core.ad.admob;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.model.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pos ids that AdAutoManager picks for each ad type, in the order the loads try them.
 */
public class AdPosIdController {
	private static AdPosIdController instance;
	private final Map<AdType, List<String>> posIds = new HashMap<>();

	public static AdPosIdController getInstance(){
		if(instance == null){
			instance = new AdPosIdController();
		}
		return instance;
	}

	public void updatePosIds(Map<AdType, List<String>> map, boolean success){
		Log.d("admob auto ===================== update pos ids:"+map+" success:"+success);
		// Replaces the list for each type in map and keeps the other types. success only shows in
		// the log.
		this.posIds.putAll(map);
	}

	/**
	 * The pos ids of the type, empty when none were picked.
	 */
	public List<String> getPosIds(AdType adType){
		List<String> ids = this.posIds.get(adType);
		// Hands out the stored list itself, so a caller that changes it changes it here.
		return ids == null ? new ArrayList<String>() : ids;
	}
}
