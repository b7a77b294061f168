package acti.tool.sort;

import acti.data.struct.Child;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * In-place sorts of the app's lists. The methods with left and right sort only that inclusive
 * range and leave the rest of the list as it is; all sorts are stable. Numeric ids compare as
 * numbers and come before other ids, which compare as text; names compare without case.
 */
public class Sort {

	/**
	 * Order of the site list, by its position in the sort dialog.
	 */
	public enum SortMode {
		OldToLast,
		LastToOld,
		AtoZ,
		ZtoA;

		/**
		 * An index outside the list gives OldToLast.
		 */
		public static SortMode getStatus(int index) {
			if (index < 0 || index >= values().length) {
				return OldToLast;
			}
			return values()[index];
		}
	}

	private static final Comparator<Event> EventTime = new Comparator<Event>() {
		@Override
		public int compare(Event a, Event b) {
			return Long.compare(a.TimeInUTC, b.TimeInUTC);
		}
	};

	private static final Comparator<Element> ElementID = new Comparator<Element>() {
		@Override
		public int compare(Element a, Element b) {
			return compareId(a.getId(), b.getId());
		}
	};

	private static final Comparator<Element> ElementName = new Comparator<Element>() {
		@Override
		public int compare(Element a, Element b) {
			return compareName(a.getName(), b.getName());
		}
	};

	private static final Comparator<Child> ChildSequence = new Comparator<Child>() {
		@Override
		public int compare(Child a, Child b) {
			return compareId(a.getSequence(), b.getSequence());
		}
	};

	private static final Comparator<Child> ChildDeviceID = new Comparator<Child>() {
		@Override
		public int compare(Child a, Child b) {
			Element ea = a.getElement();
			Element eb = b.getElement();
			return compareId(ea == null ? null : ea.getDeviceId(), eb == null ? null : eb.getDeviceId());
		}
	};

	private static final Comparator<UserDefinedItem> ItemName = new Comparator<UserDefinedItem>() {
		@Override
		public int compare(UserDefinedItem a, UserDefinedItem b) {
			int result = compareName(a.getName(), b.getName());
			return result != 0 ? result : compareId(a.getId(), b.getId());
		}
	};

	private static final Comparator<UserDefinedItem> ItemID = new Comparator<UserDefinedItem>() {
		@Override
		public int compare(UserDefinedItem a, UserDefinedItem b) {
			return compareId(a.getId(), b.getId());
		}
	};

	private static final Comparator<Device.Tour> TourID = new Comparator<Device.Tour>() {
		@Override
		public int compare(Device.Tour a, Device.Tour b) {
			return compareId(a.id, b.id);
		}
	};

	private static final Comparator<SitesListData> SiteName = new Comparator<SitesListData>() {
		@Override
		public int compare(SitesListData a, SitesListData b) {
			return compareName(a.name, b.name);
		}
	};

	/** Events from the oldest to the newest. */
	public static void EventSort(ArrayList<Event> list) {
		if (list != null) {
			Collections.sort(list, EventTime);
		}
	}

	public static void ElementSortByID(ArrayList<Element> list, int left, int right) {
		sortRange(list, left, right, ElementID);
	}

	public static void ElementSortByName(ArrayList<Element> list, int left, int right) {
		sortRange(list, left, right, ElementName);
	}

	/** View children in their view order (Child sequence). */
	public static void ElementSortBySequence(ArrayList<Child> list, int left, int right) {
		sortRange(list, left, right, ChildSequence);
	}

	/** A source's children by their device id on that source. */
	public static void SourceChildSort(ArrayList<Child> list, int left, int right) {
		sortRange(list, left, right, ChildDeviceID);
	}

	/** Views, devices and items by name, then id. */
	public static void UserDefinedItemSort(ArrayList<UserDefinedItem> list, int left, int right) {
		sortRange(list, left, right, ItemName);
	}

	/** The sources of a CMS by source id. */
	public static void UserDefinedItemSort_CMS(ArrayList<UserDefinedItem> list, int left, int right) {
		sortRange(list, left, right, ItemID);
	}

	public static void UserDefinedItemIDSort(ArrayList<UserDefinedItem> list) {
		if (list != null) {
			Collections.sort(list, ItemID);
		}
	}

	public static void PatrolIDSort(ArrayList<Device.Tour> list) {
		if (list != null) {
			Collections.sort(list, TourID);
		}
	}

	/** Sites by name: A to Z, or Z to A for ZtoA. */
	public static void SiteSort(ArrayList<SitesListData> list, int left, int right, SortMode mode) {
		sortRange(list, left, right, mode == SortMode.ZtoA ? Collections.reverseOrder(SiteName) : SiteName);
	}

	private static <T> void sortRange(List<T> list, int left, int right, Comparator<? super T> comparator) {
		if (list == null) {
			return;
		}
		int from = Math.max(0, left);
		int to = Math.min(list.size() - 1, right);
		if (from < to) {
			Collections.sort(list.subList(from, to + 1), comparator);
		}
	}

	private static int compareId(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Long na = toNumber(a);
		Long nb = toNumber(b);
		if (na != null && nb != null) {
			return Long.compare(na, nb);
		}
		if (na != null || nb != null) {
			return na != null ? -1 : 1;
		}
		return a.trim().compareTo(b.trim());
	}

	private static Long toNumber(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int compareName(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		int result = a.compareToIgnoreCase(b);
		return result != 0 ? result : a.compareTo(b);
	}
}
