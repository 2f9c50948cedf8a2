/*
 * Shows stored entries in a swipeable list and deletes them from both the database and the list.
 * generateView inflates a row and wires its trash button to remove; fillValues binds one
 * GeoRecord's fields into that row and runs again when the row is reused. The list object is the
 * one passed in, so remove changes the caller's list as well. remove opens this adapter's own
 * EntryDAO for each deletion and closes it after.
 */
package nz.tormetec.android.geologicalinspector;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ListViewAdapter extends BaseSwipeAdapter {

    private Context mContext;

    ArrayList<GeoRecord> grs;
    EntryDAO eDao;

    public ListViewAdapter(Context context, ArrayList<GeoRecord> grs) {
        this.mContext = context;
        this.grs = grs;
        // Not opened here; remove opens and closes it around each delete.
        this.eDao = new EntryDAO(context);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_entry, null);
        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });
        swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
            }
        });
        v.findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "click delete", Toast.LENGTH_SHORT).show();
                // The row view is recycled for other positions, so ask the list which row it shows now.
                remove(((AdapterView<?>) parent).getPositionForView(v));
            }
        });

        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {

        GeoRecord entry = (GeoRecord) getItem(position);

        // The pattern #0.00 always gives two decimals and at least one integer digit, so 0.5
        // becomes 0.50.
        NumberFormat formatter = new DecimalFormat("#0.00");

        TextView entryID = (TextView) convertView.findViewById(R.id.entryid);
        TextView dip = (TextView) convertView.findViewById(R.id.GpsDip);
        TextView strike = (TextView) convertView.findViewById(R.id.GpsStrike);
        TextView comment = (TextView) convertView.findViewById(R.id.Comment);
        ImageView photo = (ImageView) convertView.findViewById(R.id.entry_image);
        TextView gps_lan =  (TextView) convertView.findViewById(R.id.entry_lati);
        TextView gps_lon =  (TextView) convertView.findViewById(R.id.entry_longi);
        TextView gps_att =  (TextView) convertView.findViewById(R.id.entry_alti);
        TextView mag_dec =  (TextView) convertView.findViewById(R.id.entry_magdec);
        TextView name_view =  (TextView) convertView.findViewById(R.id.textView_name);

        if(entry.image != null) {
            Glide.with(mContext).load(entry.image).into(photo);
        } else {
            // The row may be recycled: drop the photo of the record it showed before.
            Glide.clear(photo);
        }

        entryID.setText(String.valueOf(entry.getId()));
        name_view.setText(entry.name);
        // Only the first GeoData is shown. Stored angles are radians, converted to degrees here:
        // π/6 shows as 30.00°.
        if(entry.mGeoDatas.size() > 0) {
            dip.setText(formatter.format(entry.mGeoDatas.get(0).dip/ Math.PI * 180) + "°");
            strike.setText(formatter.format(entry.mGeoDatas.get(0).strike/ Math.PI * 180) + "°");
        } else {
            dip.setText("");
            strike.setText("");
        }

        mag_dec.setText(entry.mag_dec + "°");

        Location targetLocation = new Location("");//provider name is unecessary
        targetLocation.setLatitude(entry.lati);
        targetLocation.setLongitude(entry.longi);
        gps_lan.setText(LocationConverter.getLatitudeAsDMS(targetLocation, 2));
        gps_lon.setText(LocationConverter.getLongitudeAsDMS(targetLocation, 2));

        // An altitude of exactly 0 is shown as unknown.
        if(entry.alti==0){
            gps_att.setText("N/A");
        }else{

            EarthGravitationalModel gh = EarthGravitationalModel.getInstance();

            // With no shared instance, a new model is loaded from the raw resource for this row; a
            // load failure is only logged and the model is still used below.
            if(gh==null){
                gh = new EarthGravitationalModel();
                try {
                    gh.load(mContext.getResources().openRawResource(R.raw.egm180));
                }catch(IOException e) {
                    Log.d(this.getClass().getName(),"Load egm180 error");
                }
            }

            // The displayed height is the stored altitude plus heightOffset at this position; any
            // exception falls back to the stored altitude, unformatted.
            try{
                gps_att.setText(String.valueOf(formatter.format(entry.alti+gh.heightOffset(entry.lati,entry.longi,
                        entry.alti))+"m"));
            }catch (Exception e){
                gps_att.setText(String.valueOf(entry.alti)+"m");
                Log.d(this.getClass().getName(),"exception caught! ");
            }
        }

        // A null comment shows as the text null, since String.valueOf receives a null Object.
        comment.setText(String.valueOf(entry.comment));

    }

    @Override
    public int getCount() {
        return grs.size();
    }

    @Override
    public Object getItem(int position) {
        return grs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entry's database id, which remove passes to deleteEntry.
        return grs.get(position).entryId;
    }

    /**
     * The item leaves the list only when at least one entry row was deleted; the list view is
     * refreshed either way.
     */
    public void remove(final int position) {
        eDao.open();
        if(eDao.deleteEntry(getItemId(position))>=1){
            grs.remove(position);
        }
        eDao.close();
        notifyDataSetChanged();
    }
}
