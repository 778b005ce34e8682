/*
 * Renders RecyclerView items into one bitmap by building fresh view holders from the adapter
 * instead of using the on-screen views. A first pass grows a contiguous range of positions outward
 * from the middle visible item until the summed heights reach maxHeight. A second pass binds that
 * range again from top to bottom and draws each item below the one before.
 */
package com.ralrotia.commonutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewCapture {
    /**
     * 截取RecyclerView
     *
     * @param recycler  RecyclerView
     * @param maxHeight 需要截取的高度
     * @return bitmap;
     */
    public static Bitmap captureRecyclerView(RecyclerView recycler, int maxHeight) {
        // Any Throwable, including a failed bitmap allocation, is printed and gives a null result;
        // a layout manager other than LinearLayoutManager also gives null.
        try {
            if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
                int totalHeight = 0;
                int start = -1;
                int end = -1;
                int targetViewPosition = -1;

                // Each round adds one item, and the last item may push the total past maxHeight,
                // so the bitmap can be taller than asked. With maxHeight of zero or less the loop
                // never runs, totalHeight stays 0, createBitmap rejects the zero height and the
                // method returns null.
                while (maxHeight > 0) {
                    if (start == -1 && end == -1) {
                        int startPosition = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition();
                        int endPosition = ((LinearLayoutManager) recycler.getLayoutManager()).findLastVisibleItemPosition();
                        // The range starts as a single item in the middle of the visible ones:
                        // visible positions 2 to 6 give position 4.
                        targetViewPosition = start = end = (startPosition + endPosition) / 2;
                    } else {
                        // Growth alternates sides, uses the other side when one edge is reached
                        // and stops when both edges are reached. From 4 in a list of 10 items the
                        // order is 5, 3, 6, 2, 7 and so on; on the first round start equals end,
                        // so end grows first.
                        if (targetViewPosition == start) {
                            if (end < recycler.getAdapter().getItemCount() - 1) {
                                end++;
                                targetViewPosition = end;
                            } else if (start > 0) {
                                start--;
                                targetViewPosition = start;
                            } else {
                                break;
                            }
                        } else if (targetViewPosition == end) {
                            if (start > 0) {
                                start--;
                                targetViewPosition = start;
                            } else if (end < recycler.getAdapter().getItemCount() - 1) {
                                end++;
                                targetViewPosition = end;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    int viewType = recycler.getAdapter().getItemViewType(targetViewPosition);
                    RecyclerView.ViewHolder viewHolder = recycler.getAdapter().createViewHolder(recycler, viewType);
                    recycler.getAdapter().onBindViewHolder(viewHolder, targetViewPosition);
                    // Width is forced to the RecyclerView's width and height is left unspecified,
                    // so the item reports its natural height for the running total.
                    viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    maxHeight -= viewHolder.itemView.getMeasuredHeight();
                    totalHeight += viewHolder.itemView.getMeasuredHeight();
                }
                Bitmap bitmap = Bitmap.createBitmap(recycler.getMeasuredWidth(), totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Only a plain color background is painted; otherwise the bitmap keeps the
                // transparent pixels it was created with.
                if (recycler.getBackground() instanceof ColorDrawable) {
                    canvas.drawColor(((ColorDrawable) recycler.getBackground()).getColor());
                }
                int y = 0;
                Paint paint = new Paint();
                for (int i = start; i <= end; i++) {
                    int viewType = recycler.getAdapter().getItemViewType(i);
                    RecyclerView.ViewHolder viewHolder = recycler.getAdapter().createViewHolder(recycler, viewType);
                    recycler.getAdapter().onBindViewHolder(viewHolder, i);
                    viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Each item is laid out at the origin and placed by drawing at offset y, which
                    // advances by that item's measured height.
                    viewHolder.itemView.layout(0, 0, viewHolder.itemView.getMeasuredWidth(),
                            viewHolder.itemView.getMeasuredHeight());
                    viewHolder.itemView.setDrawingCacheEnabled(true);
                    viewHolder.itemView.buildDrawingCache();
                    canvas.drawBitmap(viewHolder.itemView.getDrawingCache(), 0, y, paint);
                    y += viewHolder.itemView.getMeasuredHeight();
                    // The cache is released after each item, so only one item's cache exists at a
                    // time.
                    viewHolder.itemView.setDrawingCacheEnabled(false);
                    viewHolder.itemView.destroyDrawingCache();
                }
                return bitmap;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }
}
