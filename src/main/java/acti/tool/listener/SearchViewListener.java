package acti.tool.listener;

public interface SearchViewListener {
	void OnSearchViewItemClick(String item);
}
