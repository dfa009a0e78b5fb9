/*
 * Binds a list of exercises to rows inflated from a caller-supplied layout, showing each name and
 * a superset icon. The adapter remembers in animatedIds every exercise ID it has bound, so a row
 * animates only on a later bind and never the first time an exercise appears. When an exercise is
 * bound again and hasSupersetValueChanged reports a change, the superset and ordering icons run
 * show or hide animations while the background slides sideways by the ordering icon's width. Child
 * views are looked up once per row and cached in a ViewHolder stored as the row's tag.
 */
package com.galberio.sappasportlog.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.Exercise;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DragExerciseAdapter extends ArrayAdapter<Exercise> {
    private final LayoutInflater mInflater;
    private final List<Exercise> mContent;
    private final int mLayoutId;
    /**
     * IDs of every exercise getView has bound so far; entries are added but never removed, so the
     * set grows with each distinct ID shown.
     */
    private Set<Integer> animatedIds = new HashSet<Integer>();

    public DragExerciseAdapter(
            Context context,
            List<Exercise> content,
            int layoutId) {
        super(context,
                layoutId,
                content);

        this.mLayoutId = layoutId;
        this.mInflater = LayoutInflater.from(context);
        this.mContent = content;
    }

    @Override
    public Exercise getItem(int position) {
        return this.mContent.get(position);
    }

    @Override
    public boolean hasStableIds() {
        // IDs are reported as unstable even though getItemId derives them from exercise IDs, so
        // the list cannot use them to match rows across data changes.
        return false;
    }

    @Override
    public long getItemId(int position) {
        Exercise item = getItem(position);
        // A null entry gets Long.MIN_VALUE as its ID.
        return item != null ? item.getId() : Long.MIN_VALUE;
    }

    @Override
    public View getView(int position,
                        View v,
                        ViewGroup parent) {
        ViewHolder holder;

        // A recycled view is reused only if its tag is a ViewHolder; anything else is replaced by
        // a freshly inflated layout.
        if (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) v.getTag();
        } else {
            v = this.mInflater.inflate(this.mLayoutId,
                    null);

            // text1 holds the name, icon2 the superset icon, icon1 the ordering icon and
            // background the part that slides; a layout without icon2 leaves supersetIcon null,
            // which the check below tolerates.
            holder = new ViewHolder(
                    (TextView) v.findViewById(android.R.id.text1),
                    v.findViewById(android.R.id.icon2),
                    v.findViewById(android.R.id.icon1),
                    v.findViewById(android.R.id.background)
            );

            v.setTag(holder);
        }

        Exercise exercise = this.mContent.get(position);
        if (exercise != null) {
            // Read before the add, so this is true only when the ID was bound earlier: the first
            // bind of ID 7 gives false, and any later bind of 7 gives true.
            boolean requiresAnimation = animatedIds.contains(exercise.getId());
            animatedIds.add(exercise.getId());
            holder.text.setText(exercise.getName());
            if (holder.supersetIcon != null) {
                // Visibility is set right away so the row ends in the correct state whether or not
                // an animation runs.
                holder.supersetIcon.setVisibility(
                        (exercise.isSuperSet()) ? View.VISIBLE : View.GONE);
                boolean hasSupersetValueChanged = exercise.hasSupersetValueChanged();
                TranslateAnimation trans;
                // orderIcon and bg are used only here, inside the supersetIcon null check.
                if (requiresAnimation && hasSupersetValueChanged) {
                    if (exercise.isSuperSet()) {
                        holder.supersetIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_exercise_icon_left));
                        holder.orderIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_ordering_icon));
                        // The background starts shifted right by the ordering icon's current width
                        // and slides back to 0 over 400 ms while decelerating; a 48 px icon gives
                        // a slide from +48 to 0, and a width of 0 gives no movement.
                        trans = new TranslateAnimation(Animation.ABSOLUTE, holder.orderIcon.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                        trans.setDuration(400);
                        trans.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
                        holder.bg.startAnimation(trans);
                    } else {
                        holder.supersetIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hide_exercise_icon_left));
                        holder.orderIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hide_ordering_icon));
                        // This mirrors the show case: the background starts at minus the icon
                        // width, for example -48, and slides right to 0.
                        trans = new TranslateAnimation(Animation.ABSOLUTE, -holder.orderIcon.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                        trans.setDuration(400);
                        trans.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
                        holder.bg.startAnimation(trans);
                    }
                }
            }
        } else {
            // Only the text is cleared for a null item; the icons keep whatever state the recycled
            // row had.
            holder.text.setText(null);
        }

        return v;
    }

    /**
     * Caches the four child views so getView does not repeat findViewById on recycled rows.
     */
    private class ViewHolder {
        public final TextView text;
        public final View supersetIcon;
        public final View orderIcon;
        public final View bg;

        public ViewHolder(
                TextView text,
                View supersetIcon,
                View orderIcon,
                View bg) {
            this.text = text;
            this.supersetIcon = supersetIcon;
            this.orderIcon = orderIcon;
            this.bg = bg;
        }
    }
}
