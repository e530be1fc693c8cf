package tw.com.ralrotec.recharger.recharger.adapter;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.ralrotec.recharger.recharger.ItemActionListener;
import tw.com.ralrotec.recharger.recharger.MainActivity;
import tw.com.ralrotec.recharger.recharger.R;

/**
 * Rows of "name , number", one a contact; a row tap calls onItemClick with its position.
 */
public class ContactAdapter extends CookieAdapter
{
    public ContactAdapter(MainActivity owner, String[] names, ItemActionListener listener)
    {
        super(owner, new ArrayList<>(Arrays.asList(names)), listener);
    }

    @Override
    protected int getRowLayout()
    {
        return R.layout.row_contact;
    }
}
