package acti.tool.listener;

/**
 * Implemented by screens that react to the picker's settled confidence value.
 */
public interface ConfidencePickerListener
{
	/**
	 * Listener for when the final value of the confidence picker is changed.
	 * @param newValue The final value.
	 */
	public void onConfidencePickerfinalChanged(int newValue);
}
