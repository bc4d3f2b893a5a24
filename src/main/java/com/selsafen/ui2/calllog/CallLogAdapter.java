/*
 * Shows the call log as a list, one row per CallLogEntry, with name, number, time, date and an
 * avatar. getView inflates each row, fills and styles its text, then asks loadAvatar for the
 * picture. loadAvatar first looks up the contact photo by phone number and falls back to a drawn
 * tile when there is none. The list given to the constructor is also kept in entries, and rows are
 * read from that shared list by position.
 */
package com.selsafen.ui2.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.ui2.LetterTileHelper;
import com.selsafen.ui2.model.CallLogEntry;

import java.util.ArrayList;

/**
 * Declared as an adapter of String but fed CallLogEntry objects through a raw list, so the base
 * class only uses the list for its item count.
 */
public final class CallLogAdapter extends ArrayAdapter<String> {
    private final Context context;
    ArrayList<CallLogEntry> entries;

    /**
     * The same list object goes to super and to entries, so the row count and the row data always
     * come from one list.
     */
    public CallLogAdapter(Context context, ArrayList items) {
        super(context, R.layout.activity_callloglist, items);
        this.context = context;
        this.entries = items;
    }

    /**
     * Returns the contact's photo when one can be loaded, else the launcher icon for an empty
     * name, else a generated letter tile.
     */
    private Bitmap loadAvatar(String number, String name) {
        ContentResolver cr = getContext().getApplicationContext().getContentResolver();
        // The number is URI-encoded and appended to the phone lookup filter, which matches
        // contacts by phone number; only the photo_uri column is fetched.
        Cursor pCur = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{"photo_uri"}, null, null, null);
        try {
            if (pCur.moveToFirst()) {
                String uri = pCur.getString(pCur.getColumnIndex("photo_uri"));
                if (uri != null) {
                    try {
                        if (!uri.equals("")) {
                            // Any error while decoding the photo is swallowed, and control falls
                            // through to the tile fallback.
                            return MediaStore.Images.Media.getBitmap(cr, Uri.parse(uri));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including the early return of a decoded photo.
            pCur.close();
        }
        if (name.equalsIgnoreCase("")) {
            return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
        } else {
            LetterTileHelper tileProvider = new LetterTileHelper(context);
            // Random key, so the tile gets a random background color
            String key = "" + Math.floor(Math.random() * 10);
            int placeholderImageResource = 0;
            int width = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            int height = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // name is known to be non-empty here, so charAt(0) is in range.
            char displayLetter = name.charAt(0);
            Canvas c = tileProvider.canvas;
            // The helper's canvas is pointed at the new bitmap, so everything drawn below lands in
            // b.
            c.setBitmap(b);
            int color = tileProvider.pickColor(key);
            c.drawColor(color);
            // Only ASCII letters and digits get a letter; any other first character, for example a
            // plus sign or an accented letter, gets the default icon instead.
            boolean drawLetterTile = (displayLetter >= 'A' && displayLetter <= 'Z') ||
                    (displayLetter >= 'a' && displayLetter <= 'z') ||
                    (displayLetter >= '0' && displayLetter <= '9');
            if (drawLetterTile) {
                tileProvider.letterBuffer[0] = Character.toUpperCase(displayLetter);
                tileProvider.textPaint.setTextSize(tileProvider.fontSize);
                tileProvider.textPaint.getTextBounds(tileProvider.letterBuffer, 0, 1, tileProvider.bounds);
                // placeholderImageResource is 0, so the offsets add nothing.
                int xPos = (width / 2) + placeholderImageResource;
                // Half the glyph height is added to the vertical centre to place the baseline;
                // with a tile 96 px high and a glyph 40 px tall, yPos = 48 + 20 = 68.
                int yPos = (height / 2) + placeholderImageResource
                        + ((tileProvider.bounds.bottom - tileProvider.bounds.top) / 2);
                c.drawText(tileProvider.letterBuffer, 0, 1, xPos, yPos, tileProvider.textPaint);
            } else {
                c.drawBitmap(tileProvider.defaultIcon, 0, 0, null);
            }
            return b;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_callloglist, parent, false);

        TextView name = view.findViewById(R.id.name);
        TextView number = view.findViewById(R.id.number);
        TextView call_time = view.findViewById(R.id.call_Time);
        ImageView logo = view.findViewById(R.id.logo);
        TextView call_date = view.findViewById(R.id.call_date);


        final CallLogEntry entry = entries.get(position);
        String nameTextData = entry.name;
        // A repeated call shows its count after the name, so "Alice" with count "3" displays as
        // "Alice(3)"; a count of exactly "1" adds nothing.
        if (!entry.count.equals("1")) {
            nameTextData += "(" + entry.count + ")";
        }
        name.setText(nameTextData);

        // Time and date get the same three spans over their full length: opposite alignment, 70%
        // size and dark gray.
        Spannable timeText = new SpannableString(entry.time);
        timeText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeText.setSpan(new android.text.style.RelativeSizeSpan(0.7f), 0, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        number.setText(TextUtils.concat(entry.number));
        call_time.setText(timeText);

        Spannable dateText = new SpannableString(entry.date);
        dateText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, dateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateText.setSpan(new android.text.style.RelativeSizeSpan(0.7f), 0, dateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, dateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        call_date.setText(dateText);

        // The avatar is loaded on the calling thread with a contacts query each time a row is
        // built.
        Bitmap bm = loadAvatar(entry.number, entry.name);

        logo.setImageBitmap(bm);

        return view;
    }

}
