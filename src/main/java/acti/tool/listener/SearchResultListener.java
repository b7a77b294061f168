package acti.tool.listener;

public interface SearchResultListener {
	void OnSearchResultSuccess();

	void OnSearchResultNoFound(boolean isUserLeft);
}
