/*
 * Fills a GifImageView with a forum avatar according to the show-avatar preference: hidden when it
 * is off, the default drawable when the URL is null or empty, and otherwise the bitmap from the
 * shared ForumRootAdapter.asyncLoader. The view's tag carries the requested URL, and a delayed
 * load result is drawn only while the tag still equals that URL, so a reused view keeps its newer
 * image.
 */
package com.syledor.tapatalkmuslmah.util;

import android.content.Context;
import android.view.View;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkmuslmah.ui.GifImageView;

public class AvatarTool {

    /**
     * Puts cBitmap.tempBitmap on the view and invalidates it so the new icon is redrawn.
     */
    public static void setAvatar(ForumRootAdapter adapter, GifImageView imageView,
                                 CustomBitmapWithType cBitmap, String url, int positon) {
        imageView.setIcon(cBitmap.tempBitmap);
        imageView.invalidate();
    }

    public static void showAvatar(final Context mContext,
                                  final ForumRootAdapter adapter,
                                  final GifImageView avatarView,
                                  String iconurl,
                                  final int position,String tid) {
        // Set first, in every branch, so an earlier pending callback for this view sees a
        // different tag and skips drawing.
        avatarView.setTag(iconurl);
        if (TapPreferenceActivity.isShowAvatar(mContext)) {
            if (iconurl != null && iconurl.length() != 0) {

                CustomBitmapWithType cBitmap = ForumRootAdapter.asyncLoader
                        .loadBitmap(adapter, avatarView, iconurl,
                                position, null,
                                new AsyncBitmapLoader.ImageCallBack() {
                                    @Override
                                    public void imageLoad(
                                            GifImageView imageView,
                                            CustomBitmapWithType cBitmap,
                                            String url, int position) {

                                        // A null tag leaves nothing to match, and returning here
                                        // avoids calling toString on null.
                                        if(imageView.getTag()==null){
                                            return;
                                        }
                                        // the view may have been recycled for another url meanwhile
                                        if(imageView.getTag().toString().equals(url)) {
                                            setAvatar(adapter, imageView, cBitmap, url, position);
                                        }
                                    }
                                });


                // A null result shows the default avatar for now; the callback can replace it
                // later.
                if(cBitmap==null){
                    avatarView.setRes(R.drawable.default_avatar);
                }else{
                    setAvatar(adapter, avatarView, cBitmap, iconurl, position);
                }

            } else {
                avatarView.setRes(R.drawable.default_avatar);

            }
        } else {
            // GONE removes the avatar from layout instead of leaving blank space.
            avatarView.setVisibility(View.GONE);

        }
    }


}
