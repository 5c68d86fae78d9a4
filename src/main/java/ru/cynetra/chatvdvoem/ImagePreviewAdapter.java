/*
 * Backs a list whose rows each show three background choices: a "no background" cell, every image
 * in the asset folder that Utils.getPath gives, and solid-color entries. The constructor builds
 * one flat files list. For each row, getView resets the row, maps it to three indices and starts a
 * thread that decodes asset images and posts each cell's update to the handler. A tapped cell's
 * tag ("", "color#<int>" or the asset path) goes to the listener, and a cell whose tag equals
 * currentImage gets its selection mark.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ImagePreviewAdapter extends BaseAdapter implements View.OnClickListener {
    private static final int IMAGES_PER_ROW = 3;
    private ImagePreviewListener listener;
    /**
     * Solid-color entries; each becomes a "color#<value>" item after the asset images.
     */
    private List<Integer> colors = new LinkedList<>();
    private AssetManager am;
    private Context context;
    private LayoutInflater inflater;
    private Logger log = Logger.getInstanse();
    private Resources res;
    private String dir;
    /**
     * Created with the adapter, so it is bound to the looper of the constructing thread; loader
     * threads make every view change through it.
     */
    private Handler handler = new Handler();
    private List<String> files = new LinkedList<>();
    /**
     * Compared with each cell's tag to mark the selection, so it must be in the same form the tags
     * use.
     */
    private String currentImage;
    /**
     * Entry count fixed at construction; files does not change after the constructor.
     */
    private int size;

    public ImagePreviewAdapter(Context context, String currentImage, ImagePreviewListener listener) {
        this.listener = listener;
        this.context = context;
        this.currentImage =currentImage;
        dir = Utils.getPath(context.getResources());
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        am = context.getAssets();
        files = new LinkedList<>();
        // The empty string stands for no background and is always at index 0.
        files.add("");

        colors.add(0xff252525);

        try {
            // If listing fails, only the empty entry and the color entries remain.
            files.addAll(Arrays.asList(am.list(dir)));
        } catch (IOException e) {
            log.e("Can't obtain list of backgrounds", e);
        }
        for (Integer color : colors) {
            // The color is stored as signed decimal text; 0xff252525 has its top bit set, so the
            // text has a minus sign, which Integer.parseInt reads back in getView.
            files.add("color#" + color);
        }
        size = files.size();
        res = context.getResources();
    }

    @Override
    public int getCount() {
        // Rows of three: 7 entries give 7 / 3 + 1 = 3 rows, and the last row holds one cell and
        // two hidden ones.
        return size / IMAGES_PER_ROW + 1;
    }

    @Override
    public Object getItem(int position) {
        return (position < size && position >= 0) ? files.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final View v;

        // Reuses the row view the list passes back, which is why every cell is reset below.
        if (convertView == null) {
            v = inflater.inflate(R.layout.image_preview_item, parent, false);
        } else {
            v = convertView;
        }

        final ViewGroup gr1 = (ViewGroup) v.findViewById(R.id.gr1);
        final ViewGroup gr2 = (ViewGroup) v.findViewById(R.id.gr2);
        final ViewGroup gr3 = (ViewGroup) v.findViewById(R.id.gr3);
        final ImageView imageView1 = (ImageView) v.findViewById(R.id.image1);
        final ImageView imageView2 = (ImageView) v.findViewById(R.id.image2);
        final ImageView imageView3 = (ImageView) v.findViewById(R.id.image3);
        final ImageView selectionView1 = (ImageView) v.findViewById(R.id.sel1);
        final ImageView selectionView2 = (ImageView) v.findViewById(R.id.sel2);
        final ImageView selectionView3 = (ImageView) v.findViewById(R.id.sel3);
        final TextView noBackground = (TextView) v.findViewById(R.id.noBackground);

        final ViewGroup[] grs = {gr1, gr2, gr3};
        final ImageView[] imgs = {imageView1, imageView2, imageView3};
        final ImageView[] sels = {selectionView1, selectionView2, selectionView3};
        // A recycled row starts with every cell shown and unmarked; only its latest loader may
        // change it.
        v.setTag(position);
        for (int i = 0; i < grs.length; i++) {
            grs[i].setVisibility(View.VISIBLE);
            sels[i].setVisibility(View.INVISIBLE);
        }

        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < imgs.length; i++) {
                    final ImageView iv = imgs[i];
                    final ImageView sel = sels[i];
                    // Row 2, cell 1 maps to index 2 * 3 + 1 = 7.
                    final int index = position * IMAGES_PER_ROW + i;
                    // Cells past the last entry are hidden. Posts for a row the view no longer
                    // shows are dropped.
                    if (index >= files.size()) {
                        final ViewGroup gr = grs[i];
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!v.getTag().equals(position)) {
                                    return;
                                }
                                gr.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        final String filename = files.get(index);

                        if (filename.startsWith("color#")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!v.getTag().equals(position)) {
                                        return;
                                    }
                                    // Parses the text after '#' back into the ARGB int that the
                                    // constructor stored.
                                    iv.setBackgroundColor(Integer.parseInt(filename.split("#")[1]));
                                    iv.setTag(filename);
                                    iv.setOnClickListener(ImagePreviewAdapter.this);

                                    if (currentImage.equals(filename)) {
                                        sel.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                        } else if (filename.equals("")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!v.getTag().equals(position)) {
                                        return;
                                    }
                                    iv.setBackgroundResource(R.drawable.rectangle);
                                    iv.setTag("");
                                    iv.setOnClickListener(ImagePreviewAdapter.this);

                                    // no background item!
                                    if (currentImage.equals("")) {
                                        sel.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                        } else {
                            try {
                                // Asset cells use dir + "/" + name as their tag and for the
                                // selection check, not the bare name held in files.
                                final String fullPath = dir + "/" + filename;
                                InputStream inputStream = am.open(fullPath);
                                // Decoding runs on the loader thread; only the finished drawable
                                // is handed to the handler.
                                final BitmapDrawable bmpDr = new BitmapDrawable(res, inputStream);
                                inputStream.close();
                                // Repeat tiling fills the cell with copies of the image instead of
                                // stretching one.
                                bmpDr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!v.getTag().equals(position)) {
                                            return;
                                        }
                                        iv.setBackgroundDrawable(bmpDr);
                                        iv.setTag(fullPath);
                                        iv.setOnClickListener(ImagePreviewAdapter.this);

                                        if (currentImage.equals(fullPath)) {
                                            sel.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                            } catch (IOException e) {
                                // A failed image gets no new background, tag or click listener;
                                // the other cells of the row still load.
                                log.e("Can't load image for preview", e);
                            }
                        }
                    }
                }
            }
        }.start();

        return v;
    }

    @Override
    public void onClick(View v) {
        // Passes on the tag the loader set: "", a color# entry or the asset path.
        listener.onImageSelected((String) v.getTag());
    }
}
