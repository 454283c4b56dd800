/*
 * Backs the location list with two parallel arrays, flag drawables and country names, so row n
 * shows drawables[n] and contry_list[n]. Both arrays must keep the same length and order, and
 * getItemCount counts only the names. The adapter itself is every row's click listener: binding
 * stores the position in the row's tag, and onClick reads it back and forwards it to the listener
 * set through setOnItemClickListener.
 */
package com.quarebex.vpn;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.strongswan.android.R;

public class ChooseRecylerAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    private Context mContext;
    private MyItemClickListener myItemClickListener = null;
    /**
     * Public and static so DrawerActivity can show the flag for the chosen index; that same index
     * also picks a host from MyVPNProfile's list, so all these lists share one order.
     */
    public static int[] drawables = {R.drawable.us,R.drawable.uk,R.drawable.ger,R.drawable.nl,R.drawable.sig};
    private String[] contry_list = {"United States",
            "United Kingdom",
            "Germany",
            "Netherlands",
            "Singapore"};
    public ChooseRecylerAdapter(Context context){
        mContext = context;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_server_item,null);
        view.setOnClickListener(this);
        return new VpnItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VpnItemHolder vpnItemHolder = (VpnItemHolder) holder;
        vpnItemHolder.vpnIcon.setImageResource(drawables[position]);
        vpnItemHolder.vpnName.setText(contry_list[position]);
        // Recycled row views are bound again for new positions, so the tag is reset on every bind
        // and a click always reports the position currently shown.
        vpnItemHolder.itemView.setTag(position);
        // Example: with MyVPNProfile.choose at 2, only the Germany row gets the check image; every
        // other row clears it so a recycled view keeps no stale mark.
        if (position == MyVPNProfile.choose){
            vpnItemHolder.vpnState.setImageResource(R.drawable.corrent);
        } else {
            vpnItemHolder.vpnState.setImageDrawable(null);
        }
    }

    public void setOnItemClickListener(MyItemClickListener listener){
        myItemClickListener = listener;
    }
    @Override
    public int getItemCount() {
        return contry_list.length;
    }
    @Override
    public void onClick(View view){
        // Calls the listener directly, so one must be set before any row can be tapped.
        myItemClickListener.onItemClick(view,(int)view.getTag());
    }
    public static interface MyItemClickListener{
        public void onItemClick(View view,int postion);

    }

    public class VpnItemHolder extends RecyclerView.ViewHolder {

        private ImageView vpnIcon;
        private TextView vpnName;
        private ImageView vpnState;
        public VpnItemHolder(View itemView) {
            super(itemView);
            vpnIcon = itemView.findViewById(R.id.vpn_item_icon);
            vpnName = itemView.findViewById(R.id.vpn_item_name);
            vpnState = itemView.findViewById(R.id.vpn_item_state);
        }
    }
}
