/*
 * List adapter that draws one device row for each DeviceInfo in the list it was given. Each call
 * reuses or inflates a row view, then fills the avatar, name, intro, status line and state icon
 * from the DeviceInfo at that position. Avatar images load asynchronously through ImageLoader with
 * an AvatarLoadListener, which reveals the image only once it arrives. Rows without an avatar name
 * show a coloured circle with the name's first letter.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.norletor.anyness.ServerUrls;
import com.norletor.widgets.CircularImageView;

import java.util.List;

class NearbyDeviceAdapter extends ArrayAdapter {
    final NearbyFragment fragment;
    /**
     * The same List object that was handed to ArrayAdapter; getView reads rows from it directly by
     * position.
     */
    private List items;

    public NearbyDeviceAdapter(NearbyFragment nearbyFragment, Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        fragment = nearbyFragment;
        items = objects;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A non-null convertView is a recycled row, and inflating only when it is null avoids
        // building a new view for each row. Because rows are reused, each branch below has to set
        // the visibility and content of its views, or values from another device would stay on
        // screen.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) fragment.getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.a2aanyness_contact_row, null);

        }
        final DeviceInfo dev = (DeviceInfo) items.get(position);
        // A null entry leaves the row view, possibly a recycled one, as it was.
        if (dev != null) {
            RelativeLayout noPicLayout = (RelativeLayout) v.findViewById(R.id.anyness_contact_avatar_noPicLayout);
            TextView letterTxt = (TextView) v.findViewById(R.id.anyness_contact_noavatar_txt);
            CircularImageView civ = (CircularImageView) v.findViewById(R.id.anyness_contact_avatar);
            TextView tt = (TextView) v.findViewById(R.id.anyness_contact_nickname);
            TextView bt = (TextView) v.findViewById(R.id.anyness_contact_whatsup);
            TextView mt = (TextView) v.findViewById(R.id.anyness_contact_model);
            ImageView t = (ImageView) v.findViewById(R.id.anyness_contact_check);
            if (civ != null) {
                // The letter is the first character of the username in upper case; for example
                // "alex" gives "A".
                letterTxt.setText(Character.toUpperCase(dev.getUsername().charAt(0)) + "");
                // An IMEI ending in "_desktop" gets the fixed ic_my_desktop icon instead of a
                // loaded avatar.
                if (!TextUtils.isEmpty(dev.getImei()) && dev.getImei().endsWith("_desktop")) {
                    civ.setImageResource(R.drawable.ic_my_desktop);
                    civ.setVisibility(View.VISIBLE);
                    noPicLayout.setVisibility(View.GONE);
                } else {
                    // The avatar URL comes from the avatar name and userEmail.
                    // AvatarLoadListener shows the image only on success. The border is green
                    // without an IP and grey with one.
                    if (!TextUtils.isEmpty(dev.getAvatar())) {
                        final String ImageUrl = ServerUrls.buildAvatarUrl(dev.getAvatar(),
                                fragment.userEmail);
                        ImageLoader.getInstance().displayImage(ImageUrl, civ, fragment.avatarOptions, new AvatarLoadListener(this, civ, noPicLayout));
                        if (TextUtils.isEmpty(dev.getIp())) {
                            civ.setBorderColor(fragment.getResources().getColor(R.color.green_1));
                        } else {
                            civ.setBorderColor(fragment.getResources().getColor(R.color.grey_1));
                        }
                    } else {
                        // Without an avatar name nothing is loaded. The image view is hidden, and
                        // the placeholder's background is blue when the row has no IP and green
                        // when it has one.
                        if (TextUtils.isEmpty(dev.getIp())) {
                            noPicLayout.setBackgroundResource(R.drawable.fab_blue);
                        } else {
                            noPicLayout.setBackgroundResource(R.drawable.fab_green);
                        }
                        noPicLayout.setVisibility(View.VISIBLE);
                        civ.setVisibility(View.GONE);
                    }

                }

            }
            if (tt != null) {
                tt.setText(dev.getUsername());
            }
            if (mt != null) {
                mt.setText(dev.getIntro());
            }
            if (bt != null) {
                // The status line shows the IP first, formatted through ipAddrTxt, then the
                // whatsup text, then noUpdatesTxt. A row with both an IP and a whatsup shows only
                // the IP line.
                if (!TextUtils.isEmpty(dev.getIp())) {
                    bt.setText(fragment.getResources().getString(R.string.ipAddrTxt, dev.getIp()));
                } else if (!TextUtils.isEmpty(dev.getWhatsup())) {
                    bt.setText(dev.getWhatsup());
                } else {
                    bt.setText(R.string.noUpdatesTxt);
                }
            }
            if (t != null) {
                // State 2 shows nearby_connected and state 1 shows nearby_connecting. Any other
                // state shows nearby_wifi_on or nearby_cloud, depending on whether an IP is
                // present.
                if (dev.getState() == 2) {
                    t.setImageResource(R.drawable.nearby_connected);
                } else if (dev.getState() == 1) {
                    t.setImageResource(R.drawable.nearby_connecting);
                } else {
                    if (!TextUtils.isEmpty(dev.getIp())) {
                        t.setImageResource(R.drawable.nearby_wifi_on);
                    } else {
                        t.setImageResource(R.drawable.nearby_cloud);
                    }
                }
            }

        }
        return v;
    }
}
