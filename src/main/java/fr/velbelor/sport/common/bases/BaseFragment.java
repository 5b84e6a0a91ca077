package fr.velbelor.sport.common.bases;

import androidx.fragment.app.Fragment;

/**
 * Base of the overlays that BaseActivity shows in R.id.id_content.
 */
public abstract class BaseFragment extends Fragment {
}
