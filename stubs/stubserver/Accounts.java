/* Part of the stand-in for the app's own HTTP server (see StubServer): the account server's
 * /client/... endpoints (port 8888 in the app), written from their callers in activity/: users,
 * tokens, profiles, SMS and picture codes, the portrait and the database backup, all in memory.
 * Replies are {"status":"success"|"failed","reason_code":N,...} with the codes util/Constants and
 * the callers name, unless a caller reads other fields (reg_pic, userimg_backup). */
package stubserver;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/**
 * Answers the account endpoints from memory: handle maps a /client/ name to one handler, which
 * reads the body through Request as JSON, form or multipart and builds a Reply with status
 * "success" or "failed" plus a reason_code. Users are indexed by token, lower-cased email, mobile
 * and a "source:id" third-party key; newUser adds the token entry, and register, loginThird,
 * addMobile and changeEmail update the other maps. The token that the other endpoints need comes
 * from login, register or loginThird. The image from reg_pic and the portrait and database files
 * are served through the fall-through paths below the switch once they are stored, and a name that
 * matches nothing gives null. The SMS and picture codes come from the server's shared random and
 * are kept for the test getters, while the handlers read the client's sms_result or check_sms
 * flag.
 */
final class Accounts {

	/** Longest email accepted (register 4008, change_email 4006). */
	private static final int MAX_EMAIL = 64;
	private static final String PIC_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static final class User {
		String token;
		String email;
		boolean emailBound;
		String mobile;
		boolean mobileBound;
		String password;
		boolean loggedIn;
		String thirdKey;
		final Map<String, Object> profile = new LinkedHashMap<String, Object>();
		String portraitName;
		byte[] portrait;
		byte[] db;
	}

	private final StubServer mServer;
	private final Map<String, User> mByToken = new HashMap<String, User>();
	private final Map<String, User> mByEmail = new HashMap<String, User>();
	private final Map<String, User> mByMobile = new HashMap<String, User>();
	private final Map<String, User> mByThird = new HashMap<String, User>();
	private final Map<String, String> mSmsCodes = new HashMap<String, String>();
	private final Map<String, String> mPicCodes = new HashMap<String, String>();
	private String mLastPicCode;

	Accounts(StubServer server) {
		mServer = server;
	}

	/** The reply for /client/<name>, or null when the name is not an account endpoint. */
	Reply handle(String name, Request r) {
		switch (name) {
		case "login": return login(r.json());
		case "register": return register(r.json());
		case "logout": return logout(r.json());
		case "login_third": return loginThird(r.json());
		case "view_profile_all": return viewProfileAll(r.form());
		case "change_profile": return changeProfile(r.json());
		case "change_password": return changePassword(r.json());
		case "reset_password": return resetPassword(r.json());
		case "add_mobile": return addMobile(r.json());
		case "change_email": return changeEmail(r.json());
		case "send_sms": return sendSms(r.json());
		case "reg_pic": return regPic(r);
		case "userimg_backup": return userImgBackup(r.multipart());
		case "userimg_restore": return userImgRestore(r, r.json());
		case "userdb_backup": return userDbBackup(r.multipart());
		case "userdb_restore": return userDbRestore(r, r.json());
		case "share": return share(r.form());
		default:
			break;
		}
		if (name.startsWith("reg_pic/")) {
			String code = mPicCodes.get(name.substring("reg_pic/".length()).replace(".png", ""));
			return code == null ? null : Reply.bytes("image/png",
					StubServer.png(120, 45, new Color(235, 240, 250), code, true, code.hashCode()));
		}
		if (name.startsWith("files/img/")) {
			User u = mByToken.get(stripExtension(name.substring("files/img/".length())));
			if (u == null || u.portrait == null) {
				return null;
			}
			return Reply.bytes(u.portraitName.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", u.portrait);
		}
		if (name.startsWith("files/db/")) {
			User u = mByToken.get(stripExtension(name.substring("files/db/".length())));
			return u == null || u.db == null ? null : Reply.bytes("application/octet-stream", u.db);
		}
		return null;
	}

	// ------------------------------------------------------------------ sign-in

	/** login {email|mobile, password (Base64), device keys} -> user_token. */
	private Reply login(Map<String, Object> in) {
		String email = str(in.get("email"));
		String mobile = str(in.get("mobile"));
		if (email == null && mobile == null) {
			return failed(4001);
		}
		if (email != null && mobile != null) {
			return failed(4002);
		}
		String password = password(in.get("password"));
		if (password == null) {
			return failed(4004);
		}
		if (mobile != null && !isMobile(mobile)) {
			return failed(4005);
		}
		User u = email != null ? mByEmail.get(email.toLowerCase()) : mByMobile.get(mobile);
		if (u == null || !password.equals(u.password)) {
			return failed(4008);
		}
		u.loggedIn = true;
		return success("user_token", u.token);
	}

	/** register {email|mobile, password (Base64), device keys} -> user_token. */
	private Reply register(Map<String, Object> in) {
		String email = str(in.get("email"));
		String mobile = str(in.get("mobile"));
		if (email == null && mobile == null) {
			return failed(4001);
		}
		if (email != null && mobile != null) {
			return failed(4002);
		}
		String password = password(in.get("password"));
		if (password == null) {
			return failed(4004);
		}
		if (mobile != null && !isMobile(mobile)) {
			return failed(4005);
		}
		if (email != null && email.length() > MAX_EMAIL) {
			return failed(4008);
		}
		if ((email != null && mByEmail.containsKey(email.toLowerCase())) || (mobile != null && mByMobile.containsKey(mobile))) {
			return failed(4006);
		}
		User u = newUser();
		u.password = password;
		if (email != null) {
			u.email = email;
			mByEmail.put(email.toLowerCase(), u);
		} else {
			u.mobile = mobile;
			mByMobile.put(mobile, u);
		}
		u.loggedIn = true;
		return success("user_token", u.token);
	}

	/** logout {user_token}. */
	private Reply logout(Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		if (!u.loggedIn) {
			return failed(4003);
		}
		u.loggedIn = false;
		return success();
	}

	/**
	 * login_third {nickname, user_source (1 WeChat, 2 Weibo, 3 QQ), access_token (the platform's
	 * user id)} -> user_token; the first login makes the account, with the nickname in its profile.
	 */
	private Reply loginThird(Map<String, Object> in) {
		String id = str(in.get("access_token"));
		Object source = in.get("user_source");
		if (id == null || source == null) {
			return failed(4001);
		}
		String key = str(source) + ":" + id;
		User u = mByThird.get(key);
		if (u == null) {
			u = newUser();
			u.thirdKey = key;
			String nickname = str(in.get("nickname"));
			if (nickname != null) {
				u.profile.put("nickname", nickname);
			}
			mByThird.put(key, u);
		}
		u.loggedIn = true;
		return success("user_token", u.token);
	}

	// ------------------------------------------------------------------ profile

	/** GET view_profile_all?user_token= -> user_profile {...}, db_exists. */
	private Reply viewProfileAll(Map<String, String> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : u.profile.entrySet()) {
			p.put(e.getKey(), profileValue(e.getKey(), e.getValue()));
		}
		if (!p.containsKey("urban_area")) {
			p.put("urban_area", "");
		}
		if (u.email != null) {
			p.put("email", u.email);
		}
		if (u.mobile != null) {
			p.put("mobile", u.mobile);
		}
		Map<String, Object> m = status("success");
		m.put("user_profile", p);
		m.put("db_exists", u.db != null);
		return Reply.json(m);
	}

	/** The types the callers cast to: sex boolean, weight/height double, age int, sport_target string. */
	private static Object profileValue(String key, Object v) {
		switch (key) {
		case "sex":
			return v instanceof Boolean ? v : Boolean.valueOf("true".equals(str(v)) || "1".equals(str(v)));
		case "weight":
		case "height":
			Double d = number(v);
			return d != null ? d : v;
		case "age":
			Double a = number(v);
			return a != null ? Integer.valueOf(a.intValue()) : v;
		case "sport_target":
			Double t = number(v);
			return t != null ? String.valueOf(t.longValue()) : str(v);
		default:
			return v instanceof Map || v instanceof java.util.List ? v : str(v);
		}
	}

	/** change_profile {user_token, profile:{key: value, ...}}: each key replaces the stored one. */
	@SuppressWarnings("unchecked")
	private Reply changeProfile(Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		Object profile = in.get("profile");
		if (profile instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) profile).entrySet()) {
				if (e.getValue() == null) {
					u.profile.remove(e.getKey());
				} else {
					u.profile.put(e.getKey(), e.getValue());
				}
			}
		}
		return success();
	}

	// ------------------------------------------------------------------ password, mobile, email

	/** change_password {user_token, sms_result, old_password, new_password} (Base64). */
	private Reply changePassword(Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		if (!Boolean.TRUE.equals(in.get("sms_result"))) {
			return failed(4003);
		}
		String newPassword = password(in.get("new_password"));
		if (newPassword == null) {
			return failed(4006);
		}
		String old = password(in.get("old_password"));
		if (old == null || !old.equals(u.password)) {
			return failed(4005);
		}
		u.password = newPassword;
		return success();
	}

	/** reset_password {user_email|user_mobile, ver_mobile, sms_result, expect_passwd (Base64)}. */
	private Reply resetPassword(Map<String, Object> in) {
		String email = str(in.get("user_email"));
		String mobile = str(in.get("user_mobile"));
		if (email == null && mobile == null) {
			return failed(4001);
		}
		User u = email != null ? mByEmail.get(email.toLowerCase()) : mByMobile.get(mobile);
		if (u == null) {
			return failed(4002);
		}
		String verMobile = str(in.get("ver_mobile"));
		if (u.mobile == null || !u.mobile.equals(verMobile)) {
			return failed(4003);
		}
		if (!Boolean.TRUE.equals(in.get("sms_result"))) {
			return failed(4004);
		}
		String password = password(in.get("expect_passwd"));
		if (password == null) {
			return failed(4005);
		}
		u.password = password;
		return success();
	}

	/** add_mobile {user_token, mobile_num, check_sms}: binds (or changes) the user's mobile. */
	private Reply addMobile(Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		String mobile = str(in.get("mobile_num"));
		if (mobile == null) {
			return failed(4002);
		}
		if (!Boolean.TRUE.equals(in.get("check_sms"))) {
			return failed(4003);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4004);
		}
		User owner = mByMobile.get(mobile);
		if (owner == u && u.mobileBound) {
			return failed(4005);
		}
		if (owner != null && owner != u) {
			return failed(4006);
		}
		if (u.mobile != null) {
			mByMobile.remove(u.mobile);
		}
		u.mobile = mobile;
		u.mobileBound = true;
		mByMobile.put(mobile, u);
		return success();
	}

	/** change_email {user_token, new_email, sms_result}: binds (or changes) the user's email. */
	private Reply changeEmail(Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4003);
		}
		String email = str(in.get("new_email"));
		if (email == null) {
			return failed(4002);
		}
		if (!Boolean.TRUE.equals(in.get("sms_result"))) {
			return failed(4004);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4005);
		}
		if (email.length() > MAX_EMAIL) {
			return failed(4006);
		}
		User owner = mByEmail.get(email.toLowerCase());
		if (owner == u && u.emailBound) {
			return failed(4007);
		}
		if (owner != null && owner != u) {
			return failed(4008);
		}
		if (u.email != null) {
			mByEmail.remove(u.email.toLowerCase());
		}
		u.email = email;
		u.emailBound = true;
		mByEmail.put(email.toLowerCase(), u);
		return success();
	}

	// ------------------------------------------------------------------ codes

	/** send_sms {request_type (REG, MOB_BIND, RESET_PASSWD), to_number} -> ver_num (6 digits). */
	private Reply sendSms(Map<String, Object> in) {
		String number = str(in.get("to_number"));
		if (number == null || !isMobile(number) || str(in.get("request_type")) == null) {
			return failed(4001);
		}
		String code = String.format("%06d", mServer.random.nextInt(1000000));
		mSmsCodes.put(number, code);
		return success("ver_num", code);
	}

	/** GET reg_pic -> status_code 200, ans_pic (URL of a PNG of the code), ans_str (the code). */
	private Reply regPic(Request r) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(PIC_CHARS.charAt(mServer.random.nextInt(PIC_CHARS.length())));
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		mPicCodes.put(id, code.toString());
		mLastPicCode = code.toString();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", 200);
		m.put("ans_pic", r.base() + "/client/reg_pic/" + id + ".png");
		m.put("ans_str", code.toString());
		return Reply.json(m);
	}

	// ------------------------------------------------------------------ files

	/**
	 * userimg_backup: multipart, part "img" with the file named <user_token>.jpg -> status_code
	 * "200"; else status_code "400" and reason_code "4000" (no file / file name), "4002" (no such
	 * user), "4003" (not an image type), as PersonalDataActivity reads them (strings).
	 */
	private Reply userImgBackup(Map<String, Part> parts) {
		Part img = parts.get("img");
		if (img == null || img.fileName == null || img.fileName.isEmpty() || img.data.length == 0) {
			return imgFailed("4000");
		}
		String ext = img.fileName.lastIndexOf('.') < 0 ? "" : img.fileName.substring(img.fileName.lastIndexOf('.') + 1).toLowerCase();
		User u = mByToken.get(stripExtension(img.fileName));
		if (u == null) {
			return imgFailed("4002");
		}
		if (!ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("png")) {
			return imgFailed("4003");
		}
		u.portrait = img.data;
		u.portraitName = img.fileName;
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", "200");
		return Reply.json(m);
	}

	private static Reply imgFailed(String reason) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", "400");
		m.put("reason_code", reason);
		return Reply.json(m);
	}

	/** userimg_restore {user_token} -> url (host:port/..., no "http://") of the stored portrait. */
	private Reply userImgRestore(Request r, Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		if (u.portrait == null) {
			return failed(4003);
		}
		String ext = u.portraitName.substring(u.portraitName.lastIndexOf('.'));
		return success("url", r.host + "/client/files/img/" + u.token + ext);
	}

	/**
	 * userdb_backup: multipart, text part user_token and file part db (UploadEnsureDialogActivity)
	 * -> status success; failed 4001 (no file), 4002 (no such user), 4003 (no token).
	 */
	private Reply userDbBackup(Map<String, Part> parts) {
		Part tokenPart = parts.get("user_token");
		String token = tokenPart == null ? null : str(tokenPart.text().trim());
		if (token == null) {
			return failed(4003);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		Part db = parts.get("db");
		if (db == null || db.data.length == 0) {
			return failed(4001);
		}
		u.db = db.data;
		return success();
	}

	/** userdb_restore {user_token} -> url (host:port/..., no "http://") of the stored database. */
	private Reply userDbRestore(Request r, Map<String, Object> in) {
		String token = str(in.get("user_token"));
		if (token == null) {
			return failed(4001);
		}
		User u = mByToken.get(token);
		if (u == null) {
			return failed(4002);
		}
		if (u.db == null) {
			return failed(4003);
		}
		return success("url", r.host + "/client/files/db/" + u.token + ".db");
	}

	/** GET share?user_nickname&word&today_count&history_most_count: the shared web page. */
	private Reply share(Map<String, String> in) {
		return Reply.html("<html><head><meta charset=\"utf-8\"><title>MobiPower</title></head><body>"
				+ "<h1>" + StubServer.html(in.get("user_nickname")) + "</h1>"
				+ "<p>" + StubServer.html(in.get("word")) + "</p>"
				+ "<p>今日步数: <b id=\"today_count\">" + StubServer.html(in.get("today_count")) + "</b></p>"
				+ "<p>历史最高: <b id=\"history_most_count\">" + StubServer.html(in.get("history_most_count")) + "</b></p>"
				+ "</body></html>");
	}

	// ------------------------------------------------------------------ for tests

	String lastSmsCode(String number) {
		return mSmsCodes.get(number);
	}

	String lastPicCode() {
		return mLastPicCode;
	}

	String tokenOf(String account) {
		User u = account == null ? null : mByEmail.get(account.toLowerCase());
		if (u == null) {
			u = mByMobile.get(account);
		}
		return u == null ? null : u.token;
	}

	byte[] portrait(String token) {
		User u = mByToken.get(token);
		return u == null ? null : u.portrait;
	}

	byte[] database(String token) {
		User u = mByToken.get(token);
		return u == null ? null : u.db;
	}

	// ------------------------------------------------------------------ helpers

	private User newUser() {
		User u = new User();
		u.token = UUID.randomUUID().toString().replace("-", "");
		mByToken.put(u.token, u);
		return u;
	}

	/** The password the client sent, Base64 (with Android's trailing newline) decoded; null when absent. */
	private static String password(Object v) {
		String s = str(v);
		if (s == null) {
			return null;
		}
		try {
			return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static boolean isMobile(String s) {
		return s.matches("1\\d{10}");
	}

	private static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** A non-empty string value (numbers as text), or null. */
	static String str(Object v) {
		if (v == null) {
			return null;
		}
		String s;
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
			s = String.valueOf(((Double) v).longValue());
		} else {
			s = v.toString();
		}
		return s.isEmpty() ? null : s;
	}

	static Double number(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return v == null ? null : Double.valueOf(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, Object> status(String status) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", status);
		return m;
	}

	private static Reply success() {
		return Reply.json(status("success"));
	}

	private static Reply success(String key, Object value) {
		Map<String, Object> m = status("success");
		m.put(key, value);
		return Reply.json(m);
	}

	private static Reply failed(int reasonCode) {
		Map<String, Object> m = status("failed");
		m.put("reason_code", reasonCode);
		return Reply.json(m);
	}
}
