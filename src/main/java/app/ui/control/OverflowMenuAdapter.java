/*
 * Binds a list of overflow menu items to list rows. Each item's type picks both the Android view
 * type and the layout: separators and a purchase row get their own layouts, while other types
 * share the plain item layout. getView reuses a recycled row when given one, and only for types 0,
 * 3 and 4 fills in title, summary, colors, an ad mark and either an emoji or a possibly tinted
 * icon.
 */
package app.ui.control;

import i18n.Strings;

import log.Log;

import app.storage.OverflowMenuItem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.graphics.Drawables;

import app.theme.ThemeAttrs;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

public class OverflowMenuAdapter extends android.widget.BaseAdapter {
    private final java.util.List<OverflowMenuItem> items;
    private final Activity activity;
    private LayoutInflater inflater;

    public OverflowMenuAdapter(Activity activity, java.util.List<OverflowMenuItem> items) {
        this.activity = activity;
        this.items = items;
        // The inflater is fetched once and reused for every row.
        inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    private View inflateItemView(ViewGroup parent, int itemType) {
        switch (itemType) {
            case 0:
            case 4:
                return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
            case 1:
                return inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
            case 2:
            // Type 2 and any unknown type fall back to the plain item layout.
            default: {
                return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
            }
            case 3:
                return inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);

        }
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every type returned by getItemViewType, 0 to 4.
        return 5;
    }

    public int getItemViewType(int position) {
        OverflowMenuItem item = items.get(position);
        // The same type selects the layout, so the list only hands getView a recycled row built
        // for that type.
        return item.type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        OverflowMenuItem item = items.get(position);

        View view = convertView;
        if (convertView == null) {
            view = inflateItemView(parent, item.type);
        }

        // With no activity the row is logged and returned as inflated, without any content.
        if (activity == null) {
            Log.INSTANCE.error(new RuntimeException("Activity null"));
            return view;
        }

        if (item.type == 0 || item.type == 3 || item.type == 4) {
            TextView title = view.findViewById(R.id.title);
            TextView summary = view.findViewById(R.id.summary);
            ImageView icon = view.findViewById(R.id.icon);
            TextView emoji = view.findViewById(R.id.emoji);

            long background = item.getBackgroundColor();
            // -1 means no override color; any other value is narrowed to an int color.
            if (background != -1) {
                view.setBackgroundColor((int) background);
            }

            long color = item.getTitleColor();
            if (color != -1) {
                title.setTextColor((int) color);
            }

            // Both branches set the typeface so a recycled row never keeps a previous item's bold
            // title.
            if (item.bold) {
                title.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                title.setTypeface(null, android.graphics.Typeface.NORMAL);
            }

            title.setText(item.title);
            // Summary, emoji and ad-mark views may be absent from a layout, so each is
            // null-checked before use.
            if (summary != null) {
                summary.setText(item.summary);
            }

            boolean advertising = false;
            String itemId = item.id;
            if (itemId == "notification") {
                advertising = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad");
            }

            if (item.type == 3 || advertising) {

                TextView adMark = view.findViewById(R.id.ad_mark);
                if (adMark != null) {
                    String ad = Strings.translate("Advertising");
                    // When the translation comes back as the English word itself, the shorter
                    // label Ad is shown instead.
                    if ("Advertising".equals(ad)) {
                        ad = "Ad";
                    }

                    adMark.setText(ad);
                }
            }

            // An item with an emoji hides the icon and shows the emoji view; without one it is the
            // reverse.
            icon.setVisibility(item.emoji != null ? View.GONE : View.VISIBLE);
            if (emoji != null) {
                emoji.setVisibility(item.emoji == null ? View.GONE : View.VISIBLE);
            }

            String iconName = item.iconName;
            if (iconName != null) {
                int iconId = AndroidImages.INSTANCE.get(iconName);
                // Tinting with the theme icon color applies only to type-0 items not flagged
                // untinted; other rows show the image as is.
                if (item.untinted || item.type != 0) {
                    icon.setImageResource(iconId);
                } else  {
                    String id = item.id;
                    if (id == "test" || id == "notification") {
                        icon.setImageResource(iconId);
                    } else {
                        int tint = ThemeAttrs.iconTint;
                        icon.setImageDrawable(Drawables.createTinted(this.activity, iconId, tint));
                    }
                }
            } else if (item.emoji != null && emoji != null) {
                emoji.setText(item.emoji);
            } else {
                // Clears the icon so a recycled row does not show the previous item's image.
                icon.setImageDrawable(null);
            }
        }

        return view;
    }


}
