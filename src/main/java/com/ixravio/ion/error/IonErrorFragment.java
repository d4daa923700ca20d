package com.ixravio.ion.error;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixravio.android.ion.R;

/**
 * Error screen shown over a container of an activity, with a retry button that calls the
 * activity's {@link RetryListener}.
 */
public class IonErrorFragment extends Fragment {
    /**
     * Also the tag of the fragment transaction, which is how removeErrorFragment finds the shown
     * error.
     */
    private static final String TAG = IonErrorFragment.class.getSimpleName();
    /**
     * Bundle key of the IonError. showErrorFragment writes it and onCreateView reads it, so both
     * must use this key.
     */
    private static final String ERROR_ARGUMENT = "ionError";

    /**
     * Implemented by an activity that shows this fragment.
     */
    public interface RetryListener {
        void onRetry();
    }

    /**
     * Shows the error in the container, in place of an error shown there before. The activity
     * must implement {@link RetryListener}.
     */
    public static void showErrorFragment(final FragmentActivity activity, final IonError error, final int containerId) {
        final IonErrorFragment fragment = new IonErrorFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ERROR_ARGUMENT, error);
        fragment.setArguments(arguments);
        // Errors can arrive while the activity is stopped; the screen is not worth keeping then.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Removes the error screen, if one is shown.
     */
    public static void removeErrorFragment(final FragmentActivity activity) {
        // The lookup is by TAG, so only a fragment added by showErrorFragment is removed, whatever
        // container holds it.
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_error, container, false);
        // Arguments survive recreation, so the same error is shown again after a configuration
        // change. A fragment without this argument fails below with a NullPointerException.
        final IonError error = (IonError) requireArguments().getSerializable(ERROR_ARGUMENT);

        ((TextView) view.findViewById(R.id.errorTextMessageView)).setText(error.getMessageResId());
        ((TextView) view.findViewById(R.id.errorDetailTextView)).setText(error.getDetailResId());
        final ImageView imageView = view.findViewById(R.id.errorImageView);
        // The description is read only when there is an image, since getString(0) would throw.
        if (error.getImageResId() != 0) {
            imageView.setImageResource(error.getImageResId());
            imageView.setContentDescription(getString(error.getImageDescriptionResId()));
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The cast happens at click time, so a host that does not implement RetryListener fails
        // with ClassCastException only then.
        view.findViewById(R.id.retryButton).setOnClickListener(v -> ((RetryListener) requireActivity()).onRetry());
        return view;
    }
}
