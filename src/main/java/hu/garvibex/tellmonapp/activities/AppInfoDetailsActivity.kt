/*
 * Shows an info screen under a custom toolbar whose back arrow finishes the activity. Tapping the
 * website or email text view reads that view's current text and hands it to the system. The
 * website text goes out as an ACTION_VIEW intent, and the email text as an ACTION_SENDTO mailto
 * intent shown through a chooser.
 */
package hu.garvibex.tellmonapp.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import hu.garvibex.tellmonapp.R

class AppInfoDetailsActivity : AppCompatActivity() {
    private var emailTV: TextView? = null
    private var webTV: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_info_details_acivity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val bar = supportActionBar
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so the bar shows just
        // the inflated custom_toolbar layout.
        bar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        bar?.setDisplayShowCustomEnabled(true)
        bar?.setCustomView(R.layout.custom_toolbar)
        val view: View? = bar?.customView
        val title = view?.findViewById<TextView>(R.id.toolbarTitle)
        val leftIC = view?.findViewById<ImageView>(R.id.toolbarFisrtIcon)
        val leftIcon = AppCompatResources.getDrawable(applicationContext, R.drawable.ic_arrow_back_white)
        leftIC?.setImageDrawable(leftIcon)
        leftIC?.setOnClickListener { finish() }

        title?.text = "Névjegy"
        webTV = findViewById(R.id.appInfoWebText)
        emailTV = findViewById(R.id.appInfoEmailText)

        // The text is read at click time, so the target always matches what the layout shows.
        webTV?.setOnClickListener { openWebsite(webTV?.text.toString()) }
        emailTV?.setOnClickListener { openEmail(null, emailTV?.text.toString()) }
    }

    private fun openWebsite(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    private fun openEmail(subject: String?, mail: String) {
        // Uri.fromParts puts the address into the scheme-specific part of a mailto URI; the only
        // caller passes a null subject.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        startActivity(Intent.createChooser(intent, null))
    }
}
