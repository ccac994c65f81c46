/*
 * Registers the leaderboard handlers in the extension's function map under the names ActionScript
 * calls.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LeaderBoardFunctions {
	public static void addFunctions(Map<String, FREFunction> functionMap) {
		// leaderboard_initialize maps to NullFREFunction, and leaderboard_setSnID maps to Setup
		// rather than to a class with its own name.
		functionMap.put("leaderboard_initialize", new NullFREFunction());
		functionMap.put("leaderboard_setSnID", new Setup());
		functionMap.put("leaderboard_create", new Create());
		functionMap.put("leaderboard_delete", new Delete());
		functionMap.put("leaderboard_getList", new GetList());
		functionMap.put("leaderboard_getConfig", new GetConfig());
		functionMap.put("leaderboard_setScore", new SetScore());
	}
}
