/*
 * A search panel for map entries. It filters a list of string keys by matching the user's text
 * against element names, which it looks up in `DataManager.getMapOnViewConfig()`, and shows the
 * matches in a dropdown list. Typing runs the adapter's `Filter`, and `publishResults` then swaps
 * the shared `data` list and shows or hides the dropdown. Picking a row passes that key to the
 * `SearchViewListener` and then hides the panel. `setData` must run before `changeData`, and
 * typing filters nothing until `setData` has created the adapter.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMap;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.SearchViewListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;

import java.util.ArrayList;

public class GoogleMapSearchView extends LinearLayout implements
        TextWatcher,
        AdapterView.OnItemClickListener,
        View.OnKeyListener,
        View.OnTouchListener{
    private EditText searchText;
    private ListView searchList;
    private Context context;
    private RelativeLayout listLayout;
    private MyAdapter adapter;
    /**
     * The keys shown right now; list positions index into this list, and `publishResults` replaces
     * it after every filter run.
     */
    private ArrayList<String> data;
    /**
     * The full key list the filter searches; an empty query brings it back unchanged.
     */
    private ArrayList<String>defaultData;
    private TextView title;
    private RelativeLayout titleFrame;
    private SearchViewListener listener;
    public GoogleMapSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.google_map_search_view, null);
        initUI(view);
    }

    private void initUI (View view){
        searchText = (EditText)view.findViewById(R.id.autoCompleteTextView);
        searchList = (ListView)view.findViewById(R.id.dropdownlistView);
        listLayout = (RelativeLayout)view.findViewById(R.id.dropdownlaout);
        title = (TextView) view.findViewById(R.id.camera_title);
        titleFrame = (RelativeLayout) view.findViewById(R.id.camera_title_frame);

        searchText.addTextChangedListener(this);
        searchText.setOnKeyListener(this);
        searchText.setOnTouchListener(this);
        searchText.setFocusable(true);
        searchText.setHint(R.string.search);
        searchText.setHintTextColor(Color.parseColor("#b4b4b4"));
        // With text present, this closes the keyboard and returns false so the default editor
        // action still runs; with an empty field it returns true, which consumes the action so
        // nothing else happens.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (searchText.getText().length() > 0){
                    close_KeyBoard();
                    return false;
                }
                return true;
            }
        });
        // A clickable root takes in touches on the panel's empty areas, so they do not fall
        // through to views behind it.
        view.setClickable(true);


        addView(view);
    }

    /**
     * Makes the title frame visible; no code in this class hides it again.
     */
    public void  setTitle(String title){
        this.title.setText(title);
        titleFrame.setVisibility(View.VISIBLE);
    }

    public void close_KeyBoard() {
        // Casts `context` to `Activity`, so the view must be inflated with an Activity context or
        // this throws `ClassCastException`; `dismiss` uses the same cast.
        UIAdjuster.closeKeyBoard((Activity) context, searchText);
    }

    public void setListener(SearchViewListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list becomes `defaultData` as is, while `data` gets its own copy of the
     * elements. Each call builds a new adapter, and an empty list hides the dropdown.
     */
    public void setData(ArrayList<String>data){
        this.defaultData = data;
        this.data = new ArrayList<>();
        this.data.addAll(data);
        if (this.defaultData.size()>0){
            listLayout.setVisibility(View.VISIBLE);
        }else {
            listLayout.setVisibility(View.GONE);
        }
        adapter = new MyAdapter();
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(this);
    }
    /**
     * Sets the left search icon and the right clear icon that `onTouch` hit-tests. Clearing the
     * text fires `onTextChanged`, so once an adapter exists the list is reset to the full
     * `defaultData`.
     */
    public void show(){

        this.requestFocus();
        searchText.requestFocus();

        searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
        searchText.setText("");
        this.setVisibility(VISIBLE);
    }
    public void dismiss(){
        this.clearFocus();
        searchText.clearFocus();
        this.setVisibility(GONE);
        UIAdjuster.closeKeyBoard((Activity) context, searchText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // `adapter` stays null until `setData` runs, so text typed before that is not filtered.
        if (s != null && null != adapter){
            adapter.getFilter().filter(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // `position` comes from the filtered `data`, so the key passed on is the one on the tapped
        // row.
        if (null != listener){
            listener.OnSearchViewItemClick(data.get(position));
        }
        dismiss();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Checking for a repeat count of 0 means that holding Back dismisses once instead of once
        // per key repeat; returning true keeps the event from propagating further.
        if (keyCode== android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The clear icon's zone is the last icon-width of pixels inside the right padding: with a
        // width of 600, right padding 10 and an icon 48 wide, a touch with x > 542 counts.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            Drawable drawable      = getResources().getDrawable(R.drawable.clear2x);
            drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            // touch on the clear icon at the right end of the text field
            if (event.getX() > (searchText.getWidth() - searchText.getPaddingRight() - drawable.getIntrinsicWidth())) {
                // A first tap on the icon clears the text and returns false so the EditText still
                // handles the touch; a tap on an already empty field dismisses and consumes it.
                if (searchText.getText().length() > 0 ){
                    searchText.setText("");
                }else {
                    dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike `setData`, this keeps the existing adapter and needs `setData` to have run first; it
     * reapplies the current query so the new list stays filtered.
     */
    public void changeData(ArrayList<String>data){
        this.defaultData = data;
        this.data = new ArrayList<>();
        this.data.addAll(data);
        if (this.defaultData.size()>0){
            listLayout.setVisibility(View.VISIBLE);
        }else {
            listLayout.setVisibility(View.GONE);
        }
        adapter.getFilter().filter(searchText.getText().toString());
    }

    /**
     * Reads the outer `data` for the row count and the keys, while the filter reads `defaultData`;
     * `getItemId` is simply the position.
     */
    public class MyAdapter extends BaseAdapter implements Filterable{

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if(view == null){
                view = View.inflate(context, R.layout.google_map_search_view_item,null);
                holder = new ViewHolder();
                holder.mainName = (TextView) view.findViewById(R.id.main_name);
                holder.subName = (TextView) view.findViewById(R.id.sub_name);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            }else {
                holder = (ViewHolder)view.getTag();
            }
            // Every key in `data` must have an entry in the map-on-view config, since the element
            // is read straight from it.
            GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(data.get(position));
            Element element = map.getElement();
            // For the CMS server type, a row shows either a View name, an `id name` Source, or an
            // Item or other element with a second line about its source; other server types get
            // simpler labels.
            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                Source source ;
                //-------set device name + camera name------
                if(element.getStructType() == Element.StructType.View ){
                    holder.mainName.setText(element.getName());
                    holder.subName.setVisibility(GONE);
                }else if (element.getStructType() == Element.StructType.Source){
                    holder.mainName.setText(element.getId()+  " " + element.getName());
                    holder.subName.setVisibility(GONE);
                } else{
                    // For an Item, the second line joins source id, source name, parent device id
                    // and device name, e.g. source 1 "A" and device 3 "Cam" give "1 A 3 Cam".
                    if (element.getStructType() == Element.StructType.Item){
                        Item item = (Item) element;
                        source = DataManager.getInstance().getSource(item.getParent().getSourceId());
                        if (item.getItemType() == Item.ItemType.Station){
                            holder.mainName.setText(element.getId() + " " + element.getName());
                        }else {
                            holder.mainName.setText(element.getName());
                        }
                        String sub_l_text = "";

                        ExtendedDevice parentDevice =item.getParent();
                        sub_l_text += source.getId() + " " + source.getName()+" " + parentDevice.getDeviceId() + " " + parentDevice.getName();
                        holder.subName.setText(sub_l_text);
                    }else {
                        source  = DataManager.getInstance().getSource(element.getSourceId());
                        holder.mainName.setText(element.getDeviceId() + " " + element.getName());
                        holder.subName.setText(source.getId() + " " + source.getName());
                    }
                    // Rows are recycled, so each branch sets `subName` visibility explicitly;
                    // otherwise a reused row could keep a stale subtitle.
                    holder.subName.setVisibility(VISIBLE);


                }
            }else{
                // Hidden first for the same recycling reason, then shown again only in the Item
                // branch.
                holder.subName.setVisibility(GONE);
                if (element.getStructType() == Element.StructType.View) {
                    holder.mainName.setText(element.getName());
                }else if (element.getStructType() == Element.StructType.Item){
                    Item item = (Item) element;
                    if (item.getItemType() == Item.ItemType.Station){
                        holder.mainName.setText(element.getId() + " " + element.getName());
                    }else {
                        holder.mainName.setText(element.getName());
                    }
                    ExtendedDevice parentDevice =item.getParent();
                    holder.subName.setText(parentDevice.getId() + " " + parentDevice.getName());
                    holder.subName.setVisibility(VISIBLE);
                }else {
                    holder.mainName.setText(element.getId() + " " + element.getName());
                }
            }


            int icon_id =MapIcon.getInstance().googleMapSearchListIcon(element);

            holder.icon.setImageResource(icon_id);
            // A pressed row closes the keyboard; returning false lets the list still deliver the
            // click to `onItemClick`.
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        UIAdjuster.closeKeyBoard((Activity) context);
                    }
                    return false;
                }
            });
            return view;
        }

        private Filter filter;

        @Override
        public Filter getFilter() {
            // Created lazily, and the one instance is reused for every query.
            if (filter == null) {
                filter = new MyFilter();
            }
            return filter;
        }

        private class MyFilter extends Filter {

            /**
             * The Android `Filter` runs this on a worker thread and runs `publishResults` on the
             * UI thread, so this method only builds results and changes no views.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.length() == 0){
                    // This returns `defaultData` itself, so after an empty query `data` and
                    // `defaultData` are the same list object.
                    results.values = defaultData;
                    results.count = defaultData.size();
                }else {
                    ArrayList<String> new_list = new ArrayList<String>();
                    // The match ignores case and may fall anywhere in the name: "door" matches
                    // "Front Door".
                    CharSequence prefixString = constraint.toString().toLowerCase();
                    for(int i=0; i<defaultData.size(); i++){
                        String name = DataManager.getInstance().getMapOnViewConfig().get(defaultData.get(i)).getElement().getName();
                        if (name.toLowerCase().indexOf(prefixString.toString()) !=-1) {
                            new_list.add(defaultData.get(i));
                        }
                    }
                    results.values = new_list;
                    results.count = new_list.size();
                }
                return results;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                data = (ArrayList<String>)results.values;
                // With no matches, the whole dropdown is hidden and the adapter is invalidated
                // rather than showing an empty list.
                if (results.count > 0){
                    listLayout.setVisibility(VISIBLE);
                    notifyDataSetChanged(); //通覧更新
                }else {
                    listLayout.setVisibility(GONE);
                    notifyDataSetInvalidated();//通知Invalidated
                }
            }
        }
        /**
         * Holds a row's child views in its tag so recycled rows skip `findViewById`.
         */
        private class ViewHolder {
            TextView mainName;
            TextView subName;
            ImageView icon;

        }

    }
}
