/*
 * Wraps an EditText and a clear button in one layout and applies the ClearableEditText XML
 * attributes to the inner field. While a listener is set, the clear button is visible only when
 * the field has focus and holds text, and on focus loss the text is trimmed unless the field is a
 * plain-text password. Text and focus events are forwarded to a ClearableEditTextListener. The
 * text watcher, the focus listener and the clear-button click are all registered in setListener,
 * so without it the view has no trimming and no clear behavior.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.ClearableEditTextListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ClearableEditText extends RelativeLayout implements 
							TextWatcher,View.OnFocusChangeListener,View.OnClickListener {
	private EditText edit;
	private ImageButton clean;
	private ClearableEditTextListener listener;
	
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
		// The attributes are read after inflation because adjustEdit writes into the inner field.
		adjustEdit(context.getTheme().obtainStyledAttributes(attrs,R.styleable.ClearableEditText, 0, 0));
	}
	
	private void init(Context ctx){
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent and then added, so the root's layout_ attributes in the XML
		// are not applied.
		View v = li.inflate(R.layout.clearable_edittext, null);
		edit = (EditText) v.findViewById(R.id.edit);
		clean = (ImageButton) v.findViewById(R.id.clean);
		addView(v);
	}
	
	private void adjustEdit(TypedArray array){
		// When absent, the input type defaults to the no-suggestions flag and the IME action
		// defaults to Next.
		edit.setInputType(array.getInt(R.styleable.ClearableEditText_android_inputType, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
		edit.setImeOptions(array.getInt(R.styleable.ClearableEditText_android_imeOptions, EditorInfo.IME_ACTION_NEXT));
		// Here and below, a zero or null reading means the attribute was not set, so the field
		// keeps its own default.
		int hint = array.getResourceId(R.styleable.ClearableEditText_android_hint, 0);
		if(hint != 0) edit.setHint(hint);
		int maxLength = array.getInteger(R.styleable.ClearableEditText_android_maxLength, 0);
		// A set maxLength replaces every existing input filter with a single length limit.
		if(maxLength != 0) edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		String digits = array.getString(R.styleable.ClearableEditText_android_digits);
		if(digits != null) edit.setKeyListener(DigitsKeyListener.getInstance(digits));
		
		CharSequence text = array.getText(R.styleable.ClearableEditText_android_text);
		if(text != null) edit.setText(text);
		
		int inputId = array.getResourceId(R.styleable.ClearableEditText_inputId, 0);
		// The inner field takes the id given in XML in place of R.id.edit.
		if(inputId != 0) edit.setId(inputId);
		
		int textColor = array.getResourceId(R.styleable.ClearableEditText_textColor, 0);
		// textColor is read as a resource id and resolved to a color value.
		if(textColor != 0) 	edit.setTextColor(getResources().getColor(textColor));
		
		// Recycled only after every read; the array must not be touched after this.
		array.recycle();
	}
	
	
	public void setText(String text){
		edit.setText(text);
	}
	
	public Editable getText(){
		return edit.getText();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		// Only beforeTextChanged and afterTextChanged are forwarded; onTextChanged passes nothing
		// on.
		if(listener != null)
			listener.beforeTextChanged(s, this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

        // Gaining focus with text shows the button and moves the cursor to the end; gaining focus
        // on empty text leaves the button as it was.
        if (hasFocus && edit.getText().toString().length()!=0) {
                clean.setVisibility(View.VISIBLE);
                edit.setSelection(edit.length());
        } else if (!hasFocus){
        	// Passwords are left untrimmed
        	if(edit.getInputType() != (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT))
        		edit.setText(edit.getText().toString().trim());
                // Only the exact text-class-plus-password input type skips trimming; any other
                // type, including other password variations, is trimmed.
                clean.setVisibility(View.INVISIBLE);
        }
        
        // The listener receives the inner EditText, not this wrapper.
        if(listener!=null)
        	listener.onFocusChange(edit,hasFocus);
	}
	
	@Override
	public void afterTextChanged(Editable editable) {
		// The button appears when the first character is typed while focused and hides once the
		// field is emptied or unfocused.
		if(clean.getVisibility() == View.INVISIBLE && ! editable.toString().equals("") && edit.isFocused()){
			clean.setVisibility(View.VISIBLE);
		}else if(clean.getVisibility() == View.VISIBLE && ( editable.toString().equals("") || ! edit.isFocused())){
			clean.setVisibility(View.INVISIBLE);
		}
		
		if(listener != null)
			listener.afterTextChanged(editable,this);
	}

	@Override
	public void onClick(View view) {
		// Emptying the field fires afterTextChanged, which hides the button.
		edit.setText("");
	}

	public ClearableEditTextListener getListener() {
		return listener;
	}

	public void setListener(ClearableEditTextListener listener) {
		this.listener = listener;
		edit.addTextChangedListener(this);
		edit.setOnFocusChangeListener(this);
		clean.setOnClickListener(this);
		// The closing call syncs with the current focus at once; for example, an unfocused field
		// is trimmed and its button hidden.
		onFocusChange(edit, edit.isFocused());
	}

	public EditText getEditText() {
		return edit;
	}
	
	public Editable getEditableText() {
		return edit.getEditableText();
	}
	
	public void setCleanVisibility(int visibility){
		clean.setVisibility(visibility);
	}
	
	public void setInputType(int type){
		edit.setInputType(type);
	}
	
	public void setHint(int resId){
		edit.setHint(resId);
	}
	
	public void setSelection(int index){
		edit.setSelection(index);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener){
		edit.setOnEditorActionListener(listener);
	}

	public void setImeOptions(int imeOptions){
		edit.setImeOptions(imeOptions);
	}
	
	public void setTypeface(Typeface tf, int style){
		edit.setTypeface(tf,style);
	}
}
