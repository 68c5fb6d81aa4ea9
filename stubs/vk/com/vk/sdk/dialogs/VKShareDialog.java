// Stand-in for the VK SDK's wall post dialog (stubs/): shows the text, the link and the attached
// picture; Post and Cancel tell the listener. Nothing is sent anywhere.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
    private static int lastPostId = 0;
    private VKUploadImage[] images;
    private CharSequence text;
    private String linkTitle;
    private String linkUrl;
    private VKShareDialogListener listener;

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialog setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public VKShareDialog setAttachmentLink(String title, String url) {
        linkTitle = title;
        linkUrl = url;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(getActivity());
        message.setText(text);
        content.addView(message);
        TextView link = new TextView(getActivity());
        link.setText(linkTitle + "\n" + linkUrl);
        content.addView(link);
        if (images != null && images.length > 0) {
            ImageView picture = new ImageView(getActivity());
            picture.setImageBitmap(images[0].mImageData);
            content.addView(picture);
        }
        return new AlertDialog.Builder(getActivity()).setView(content)
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            // Unlike the VK SDK dialog, which uploads the images and posts to the
                            // wall before reporting the new post's id, this sends nothing and
                            // reports a static counter, so the first Post gives 1, the next 2, for
                            // the process's life.
                            listener.onVkShareComplete(++lastPostId);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onVkShareCancel();
                        }
                    }
                }).create();
    }
}
