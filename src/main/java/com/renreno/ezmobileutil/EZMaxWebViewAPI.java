/*
 * Shared string constants with no methods or state: lowercase request keys, two uppercase value
 * markers, two encoding names, a push registration endpoint and a file name. Nothing here reads or
 * changes them; callers compare against them as plain strings.
 */
package com.renreno.ezmobileutil;

public class EZMaxWebViewAPI {

	/**
	 * Keys are all lowercase and are matched exactly as written, since nothing here folds case.
	 */
	public static final String EZMAXLOGIN_KEY = "ezmaxlogin";
	public static final String EZWEB_KEY = "ezweb";
	public static final String EZDOCREQUEST_KEY = "ezdocrequest";
	public static final String EZSCAN_KEY = "ezscan";
	public static final String EZQUERY_KEY = "ezquery";
	public static final String EZGPS_KEY = "ezgps";
	public static final String EZTOUCHIDREGISTER_KEY = "eztouchidregister";
	public static final String EZTOUCHID_KEY = "eztouchid";
	public static final String EZSCANS_KEY = "ezscans";
	public static final String EZONLINE_KEY = "ezonline";
	public static final String EZOFFLN_PAGEVIEW_KEY = "ezofflinepageview";
	public static final String EZOFFLN_DEFAULT_KEY = "ezdefault";
	public static final String EZOFFLNPHOTO_KEY = "ezofflinephoto";
	public static final String EZPHOTO_KEY = "ezphoto";
	public static final String EZPHOTOS_KEY = "ezphotos";
	public static final String EZPROFILE_KEY = "ezprofile";
	public static final String EZSETTINGS_KEY = "ezsettings";
	public static final String EZPRINT_KEY = "ezprint";
	public static final String EZXFORM_UPDATE_KEY = "ezxformupdate";
	public static final String EZXFORM_SELECT_KEY = "ezxformselect";

	public static final String EZDB_ACTION_KEY = "ezdbaction";
	public static final String EZDB_INSERT_KEY = "ezdbinsert";

	public static final String EZMAP_KEY = "ezmap";
	public static final String EZDOCLINK_KEY = "ezdoclink";
	public static final String EZFORMSCAN_KEY = "ezformscan";
	/**
	 * Value markers are uppercase, so a case-sensitive comparison can never mistake one for any
	 * lowercase key.
	 */
	public static final String EZSCAN_VALUE = "EZSCANVALUE";

	public static final String EZIMAGE_KEY = "ezimage";

	public static final String EZJSONRESULT_VALUE = "EZJSONRESULT";

	/**
	 * Both encodings hold "UTF-8"; having two constants lets the default text encoding and the URL
	 * encoding change separately.
	 */
	public static final String EZMAXDEFAULTENCODING = "UTF-8";
	public static final String EZMAXURLENCODING = "UTF-8";

	/**
	 * This is a full https endpoint rather than a key, so it is used as an address and not
	 * compared.
	 */
	public static final String AWSPUSHSERVER_URL = "https://push-service.example/API/register";
	public static final String EMMMAPDOCURLFILENAME = "offlinemapdoc";
}
