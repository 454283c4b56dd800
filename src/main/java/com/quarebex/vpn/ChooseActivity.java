/*
 * Shows the fixed list of server locations in a vertical list under a toolbar with a back arrow.
 * When a row is tapped, it stores that row's index in the shared static MyVPNProfile.choose and
 * closes. onCreate must look up the views before the two setup methods run, since both dereference
 * the toolbar and list fields. The stored index is read by the adapter to mark the current row, by
 * DrawerActivity to update its menu icon, and by MyVPNProfile to pick which host to resolve.
 */
package com.quarebex.vpn;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.strongswan.android.R;

public class ChooseActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ChooseRecylerAdapter chooseRecylerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        findview();
        init_toolbar();
        init_RecyclerView();
    }
    private void init_toolbar(){
        toolbar.setTitle("Server Location");
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation arrow only closes this screen, leaving the previous choice unchanged.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void init_RecyclerView(){
        chooseRecylerAdapter =new ChooseRecylerAdapter(getApplicationContext());
        chooseRecylerAdapter.setOnItemClickListener(new ChooseRecylerAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                // finish only schedules the close, so the assignment below still runs first on the
                // same thread, before DrawerActivity resumes and reads the index in onRestart.
                finish();
                MyVPNProfile.choose = postion;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(chooseRecylerAdapter);

    }
    private void findview(){
        toolbar = findViewById(R.id.choose_toolbar);
        recyclerView = findViewById(R.id.Rec_choose);
    }
}
