/*
 * Adapts a list of DesignOptions to a RecyclerView; the item count follows the held list's size.
 */
package ru.cynetra.chatvdvoem;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.cynetra.chatvdvoem.core.DesignOptions;

class DesignListAdapter extends RecyclerView.Adapter<DesignListAdapter.DesignViewHolder>{
    /**
     * Stored by reference, so later changes to the caller's list change getItemCount.
     */
    List<DesignOptions> data;

    DesignListAdapter(List<DesignOptions> data){
        this.data=data;
    }

    @NonNull
    @Override
    public DesignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
       return null;
    }

    @Override
    public void onBindViewHolder(@NonNull DesignViewHolder holder, int position) {

    }




    @Override
    public int getItemCount() {
        // Throws NullPointerException if the adapter was built with a null list.
        return data.size();
    }



    /**
     * As a non-static inner class, each holder keeps a reference to its adapter.
     */
    class DesignViewHolder extends RecyclerView.ViewHolder{
        DesignViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
