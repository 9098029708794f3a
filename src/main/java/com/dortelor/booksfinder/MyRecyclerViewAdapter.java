/*
 * Shows a list of Book objects as rows of the recyclerview_row layout. onCreateViewHolder inflates
 * a row and ViewHolder looks up its views once. onBindViewHolder then fills them from the Book at
 * that position and asks Glide to load the cover. A tap on a row goes through ViewHolder.onClick
 * to the listener given to setClickListener, which receives the row's adapter position and can
 * fetch the book with getItem.
 */
package com.dortelor.booksfinder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    /**
     * Stored as given, not copied; MainActivity passes its own copy.
     */
    private List<Book> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;

    // data is passed into the constructor
    MyRecyclerViewAdapter(Context context, List<Book> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent supplies layout parameters, while false leaves attaching the row to
        // RecyclerView.
        View view = mInflater.inflate(R.layout.recyclerview_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Book book = getItem(position);
        holder.myTextTitle.setText(book.getmTitle());
        holder.myTextAuthor.setText(book.getmAuthor());
        holder.myTextPublisher.setText(book.getmPublisher());
        holder.myTextDate.setText(book.getmPublishedDate());
        holder.myTextPages.setText(book.getmNumberOfPages());
        ImageView imageView = holder.myBookImage;
        String url = book.getmImage();


        // "placeholder" marks a book without a cover link and loads the bundled bookholder
        // drawable; any other value is treated as an image URL.
        if (url.equals("placeholder")) {
            Glide.with(mContext).load(R.drawable.bookholder).into(imageView);
        } else {
            Glide.with(mContext).load(url).into(imageView);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextTitle, myTextAuthor, myTextPublisher, myTextDate, myTextPages;
        ImageView myBookImage;

        ViewHolder(View itemView) {
            super(itemView);
            myTextTitle = itemView.findViewById(R.id.title);
            myTextAuthor = itemView.findViewById(R.id.author);
            myTextPublisher = itemView.findViewById(R.id.publisher);
            myTextDate = itemView.findViewById(R.id.publishedDate);
            myTextPages = itemView.findViewById(R.id.pages);
            myBookImage = itemView.findViewById(R.id.bookPhoto);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row has no current
            // position, and that value is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public Book getItem(int id) {
        // No check beyond List.get, which throws for an index outside 0 to size minus one.
        return mData.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
