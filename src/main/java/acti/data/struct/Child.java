/*
 * Wraps one Element together with its sequence, filter, default display mode and default stream
 * id, and carries these across Android Parcels. writeToParcel and CREATOR work as a pair, writing
 * and reading the same four values in one fixed order. The filter is not written, so a rebuilt
 * Child has a null filter. equals lets a Child be matched directly against a bare Element.
 */
package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

public class Child implements Parcelable {
	private String sequence;
	private Element element;
	private Filter filter;
	private DisplayMode defaultDisplayMode;  //default screen
	private String defaultStreamId;          //default stream
	public String getSequence() {
		return sequence;
	}
	public Element getElement() {
		return element;
	}
	public void setElement(Element element) {
		this.element = element;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public Filter getFilter() {
		return filter;
	}
	public void setFilter(Filter filter) {
		this.filter = filter;
	}	
	
	/**
	 * Only an Element argument is compared field by field: the wrapped element's id, name and
	 * struct type must all match it. The wrapped element, its id and its name must be non-null, or
	 * the call throws. Any other argument falls through to Object identity, which was already
	 * ruled out above, so the result is false.
	 */
	@Override
	public boolean equals(Object o) {
		// If the object is compared with itself then return true  
		if (this == o) { 
			return true; 
		}
		if (o == null) {
			return false;
		}
		if (o instanceof Element) {
			Element c = (Element) o;
			// Compare the wrapped element with the given element
			if (this.getElement().getId().equals(c.getId())&& 
					this.getElement().getName().equals(c.getName()) &&
					this.getElement().getStructType() == c.getStructType()){
				return true;
			} else {
				return false;
			}
		}else{
			return super.equals(o);
		}
	}
	
	
	public void setDefaultDisplayMode(DisplayMode mode){
		defaultDisplayMode = mode;
	}
	public DisplayMode getDefaultDisplayMode(){
		return defaultDisplayMode;
	}
	public void setDefaultStreamId(String id){
		defaultStreamId = id;
	}
	public String getDefaultStreamId(){
		return defaultStreamId;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {         
		// The read order in createFromParcel must mirror these four writes exactly; reordering
		// either side shifts every later field.
		dest.writeString(sequence);
		// defaultDisplayMode may be null. It is read back with valueOf, so its toString
		// must give the constant name.
		dest.writeString(defaultDisplayMode == null ? null : defaultDisplayMode.toString());
		dest.writeString(defaultStreamId);
		dest.writeParcelable(element, 0);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Child> CREATOR = new Creator<Child>() { 
		public Child createFromParcel(Parcel source) {  
			Child child = new Child();
			child.sequence = source.readString();
			String mode = source.readString();
			child.defaultDisplayMode = mode == null ? null : DisplayMode.valueOf(mode);
			child.defaultStreamId = source.readString();
			// A class-cast failure while reading the element is swallowed, so the rebuilt Child
			// keeps a null element instead of failing the whole unparcel.
			try{
				child.element = source.readParcelable(Element.class.getClassLoader());
			}catch(ClassCastException cce){
			}
			return child;  
		}  
	
		public Child[] newArray(int size) {  
			return new Child[size];  
		}
	};  
}
