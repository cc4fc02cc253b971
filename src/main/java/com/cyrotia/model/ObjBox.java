package com.cyrotia.model;

import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.model.ads.AdsCampaign;
import com.cyrotia.model.ads.AdsNode;
import com.cyrotia.model.user.User;
import com.cyrotia.model.user.UserAct;
import com.cyrotia.mtg.model.misc.UserCoupon;
import com.cyrotia.mtg.model.misc.UserVotes;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
/**
 * The envelope of one synced object. type is the simple class name of the object; the object
 * itself travels in journal, comment or userVotes when it is one of those, else in payload. The
 * envelope tells the group the object belongs to, its parent (prnType, prnId), its status and
 * the stamp of its last change.
 */
public class ObjBox {

	private static final Map<String, Class<?>> CLASSES = new HashMap<String, Class<?>>();
	static {
		Class<?>[] known = { Journal.class, Comment.class, UserVotes.class, Business.class, SPoi.class,
				Destination.class, NodeTree.class, Contact.class, User.class, UserAct.class, UserCoupon.class,
				AdsCampaign.class, AdsNode.class, AdsAction.class, wifimodel.WiTicket.class, wifimodel.Provider2.class };
		for (Class<?> clazz : known) {
			CLASSES.put(clazz.getSimpleName(), clazz);
		}
	}

	private String id;
	private String extId;
	private String type;
	private int status;
	private String error;
	private ObjRq.CMD cmd;
	private String prnType;
	private String prnId;
	private ObjGr.GROUP group;
	private String groupId;
	private long stamp;
	private Journal journal;
	private Comment comment;
	private UserVotes userVotes;
	private Object payload;

	/**
	 * The class of objects of this type (a simple class name), or null for an unknown type.
	 */
	public static Class classByType(String type) {
		return type == null ? null : CLASSES.get(type);
	}

	/**
	 * The type under which objects of the class travel.
	 */
	public static String typeByClass(Class clazz) {
		return clazz == null ? null : clazz.getSimpleName();
	}

	/**
	 * Puts the object in the field it travels in.
	 */
	public static void setObject(ObjBox box, Object object) {
		if (object instanceof Journal) {
			box.setJournal((Journal) object);
		} else if (object instanceof Comment) {
			box.setComment((Comment) object);
		} else if (object instanceof UserVotes) {
			box.setUserVotes((UserVotes) object);
		} else {
			box.setPayload(object);
		}
	}

	/**
	 * The object the box carries, whichever field it travels in; null for an empty box.
	 */
	public static Object getObject(ObjBox box) {
		if (box.getJournal() != null) {
			return box.getJournal();
		}
		if (box.getComment() != null) {
			return box.getComment();
		}
		if (box.getUserVotes() != null) {
			return box.getUserVotes();
		}
		return box.getPayload();
	}

	@SuppressWarnings("unchecked")
	public static <K> K getPayload(ObjBox box) {
		return (K) box.getPayload();
	}

	/**
	 * The id of an object as text: its getId() value, or null when it has none.
	 */
	public static String getIdAsStr(Object object) {
		if (object instanceof HasId) {
			return ((HasId) object).getId();
		}
		Object id = call(object, "getId");
		return id == null ? null : String.valueOf(id);
	}

	/**
	 * The destination an object belongs to (its getDestinationId()), or null.
	 */
	public static String getDestinationId(Object object) {
		Object value = call(object, "getDestinationId");
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * The title of an object (its getTitle(), else its getName()), or null.
	 */
	public static String getTitle(Object object) {
		Object value = call(object, "getTitle");
		if (value == null) {
			value = call(object, "getName");
		}
		return value == null ? null : String.valueOf(value);
	}

	private static Object call(Object object, String getter) {
		if (object == null) {
			return null;
		}
		try {
			Method method = object.getClass().getMethod(getter);
			return method.invoke(object);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setError(String error) {
		this.error = error;
	}

	public ObjRq.CMD getCmd() {
		return cmd;
	}

	public void setCmd(ObjRq.CMD cmd) {
		this.cmd = cmd;
	}

	public String getPrnType() {
		return prnType;
	}

	public void setPrnType(String prnType) {
		this.prnType = prnType;
	}

	public String getPrnId() {
		return prnId;
	}

	public void setPrnId(String prnId) {
		this.prnId = prnId;
	}

	public ObjGr.GROUP getGroup() {
		return group;
	}

	public void setGroup(ObjGr.GROUP group) {
		this.group = group;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public long getStamp() {
		return stamp;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public Journal getJournal() {
		return journal;
	}

	public void setJournal(Journal journal) {
		this.journal = journal;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public UserVotes getUserVotes() {
		return userVotes;
	}

	public void setUserVotes(UserVotes userVotes) {
		this.userVotes = userVotes;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
