package hk.com.zalnotro.easter.eggHunt2014;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
