/*
 * Lists every stored entry: onCreate opens an EntryDAO, loads all entries once and hands that same
 * list to a ListViewAdapter on listView1. The list is not reloaded later; the adapter edits it in
 * place when a row is deleted.
 */
package nz.tormetec.android.geologicalinspector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class EntryListActivity extends Activity {
    EntryDAO edo;
    ArrayList<GeoRecord> lista;
    ListViewAdapter adaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_list);

        edo=new EntryDAO(this);
        // The DAO stays open for the life of the activity; onDestroy closes it.
        edo.open();
        lista=edo.fetchAllEntitis();
        adaptor=new ListViewAdapter(this,lista);

        ListView list1=(ListView) findViewById(R.id.listView1);
        list1.setAdapter(adaptor);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        edo.close();
    }


}
