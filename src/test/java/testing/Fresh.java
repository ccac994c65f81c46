package testing;

import java.lang.reflect.Field;

/** Drops the process-wide singletons a test must not inherit from an earlier test's application. */
public class Fresh {
	public static void drop(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The social stack: sessions, MiSocial and what it holds. */
	public static void social() throws Exception {
		drop("com.meldelix.core.usersession.UserSessionManager", "mUserSessionManager");
		drop("com.meldelix.sdk.misocial.MiSocial", "sMiSocialInstance");
		drop("com.meldelix.sdk.misocial.Cache", "sInstance");
		drop("com.meldelix.sdk.snwrappers.FacebookWrapper", "sWrapper");
		for (String client : new String[] {"Neighbors", "ExternalSn", "Zids", "Leaderboard"}) {
			drop("com.meldelix.api." + client, "sInstance");
		}
	}
}
