/**
 * Pairs a list entry's display label with a fixed integer id.
 */
public class ListItem {

	private String label = null;

	private int id = 0;

	public ListItem(String label, int id) {
		this.label = label;
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}
}
