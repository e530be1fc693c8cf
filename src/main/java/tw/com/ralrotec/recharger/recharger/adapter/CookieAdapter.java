package tw.com.ralrotec.recharger.recharger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralrotec.recharger.recharger.ItemActionListener;
import tw.com.ralrotec.recharger.recharger.R;

/**
 * Rows of the numbers sent before, each with a remove button. A row tap calls onItemClick and the
 * remove button onItemRemove, with the row's position in the list at the time of the tap.
 */
public class CookieAdapter extends RecyclerView.Adapter<CookieAdapter.ViewHolder>
{
    private Context context;
    private ArrayList<String> items;
    private ItemActionListener listener;

    public CookieAdapter(Context context, ArrayList<String> items, ItemActionListener listener)
    {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    protected int getRowLayout()
    {
        return R.layout.row_cookie;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(context).inflate(getRowLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.itemText.setText(items.get(position));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView itemText;

        ViewHolder(View itemView)
        {
            super(itemView);
            itemText = itemView.findViewById(R.id.txt_item);
            itemView.setOnClickListener(this);
            View removeButton = itemView.findViewById(R.id.btn_remove);
            if (removeButton != null)
                removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            int position = getAdapterPosition();
            // A row that is being removed has no position any more.
            if (position == RecyclerView.NO_POSITION)
                return;
            if (v.getId() == R.id.btn_remove)
                listener.onItemRemove(position);
            else
                listener.onItemClick(position);
        }
    }
}
