package tw.com.ralrotec.recharger.recharger;

/**
 * Callbacks from the list adapters. The position indexes the list the adapter was given.
 */
public interface ItemActionListener {
    /*
        action click for item.
     */
    void onItemClick(int position);

    /*
        remove clicked on item.
     */
    void onItemRemove(int position);
}
