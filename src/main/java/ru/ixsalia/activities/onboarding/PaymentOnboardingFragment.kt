/*
 * Shows a single onboarding page. The factory stores two drawable IDs in the fragment arguments
 * under fixed keys. Once the view is inflated, each ID is read back and set on its own ImageView.
 */
package ru.ixsalia.activities.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import ru.ixsalia.R

class PaymentOnboardingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing arguments bundle or a missing key both yield resource ID 0, since getInt
        // defaults to 0 and the elvis covers null.
        view.findViewById<ImageView>(R.id.ivOnboardingContent).setImageResource(arguments?.getInt(KEY_CONTENT) ?: 0)
        view.findViewById<ImageView>(R.id.ivOnboardingPic).setImageResource(arguments?.getInt(KEY_ICON) ?: 0)
    }

    companion object {
        const val KEY_CONTENT = "KEY_CONTENT"
        const val KEY_ICON = "KEY_ICON"
        /**
         * The IDs travel in arguments rather than constructor parameters, so they are still there
         * when the system recreates the fragment through its no-argument constructor.
         */
        fun create(@DrawableRes contentResId: Int, @DrawableRes iconResId: Int): PaymentOnboardingFragment {
            val fragment = PaymentOnboardingFragment()
            val args = Bundle().apply {
                putInt(KEY_CONTENT, contentResId)
                putInt(KEY_ICON, iconResId)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
