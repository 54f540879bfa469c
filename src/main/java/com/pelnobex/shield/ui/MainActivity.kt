/*
 * Runs the app's home screen. It checks whether the call-screening role and the draw-over-apps
 * permission are held, shows their state with buttons that open the matching system screens, and,
 * on demand, pages the server blocklist into the local database. onCreate binds the views, wires
 * the bottom navigation and the buttons, fills the lesson and tip lists from fixed in-code data,
 * shows the cached entry count and asks for any runtime permission not yet granted.
 * updatePermissionStatus rewrites the two permission flags and the role button reads them to
 * choose its action; every launcher result and every onResume runs that refresh. Database and
 * network calls run on the IO dispatcher inside lifecycleScope, and views are only touched back on
 * the main thread.
 */
package com.pelnobex.shield.ui

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnobex.shield.R
import com.pelnobex.shield.api.PelnobexApiClient
import com.pelnobex.shield.data.BlocklistDatabase
import com.pelnobex.shield.data.BlocklistEntry
import com.pelnobex.shield.data.PrefixEntry
import com.pelnobex.shield.ui.academy.AcademyActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran principal — 3 onglets : Accueil, Academy, Conseils.
 * Le statut se met à jour dynamiquement selon les permissions actives.
 * Le cache de numéros est synchronisé à la demande.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so the database is not opened until the first DAO call, and every such call in this
     * class runs inside a Dispatchers.IO block.
     */
    private val database by lazy { BlocklistDatabase.getInstance(applicationContext) }

    // Vues principales
    private lateinit var scrollView: ScrollView
    private lateinit var academyView: FrameLayout
    private lateinit var conseilsView: FrameLayout
    private lateinit var bottomNav: BottomNavigationView

    // Accueil
    private lateinit var textRoleStatus: TextView
    private lateinit var textOverlayStatus: TextView
    private lateinit var btnActivateRole: Button
    private lateinit var btnActivateOverlay: Button
    private lateinit var cacheInfo: TextView

    // Academy
    private lateinit var academyRecycler: RecyclerView
    private lateinit var academyEmpty: TextView

    // Conseils
    private lateinit var conseilsRecycler: RecyclerView
    private lateinit var conseilsEmpty: TextView

    // Permissions requises
    private val requiredPermissions = mutableListOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.ANSWER_PHONE_CALLS
    ).apply {
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so older devices
        // never request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * These flags hold the result of the last updatePermissionStatus call; the role button reads
     * hasRolePermission to decide between opening settings and requesting the role, so the flags
     * are only as fresh as the last refresh.
     */
    private var hasRolePermission = false
    private var hasOverlayPermission = false

    // One lesson card
    data class Lesson(val title: String, val summary: String, val hasVideo: Boolean)

    // RecyclerView adapter for lessons
    inner class LessonAdapter(private val lessons: List<Lesson>) : RecyclerView.Adapter<LessonAdapter.LessonViewHolder>() {
        override fun getItemCount(): Int = lessons.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lesson, parent, false)
            return LessonViewHolder(view)
        }
        override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
            val lesson = lessons[position]
            holder.title.text = lesson.title
            holder.summary.text = lesson.summary
            // GONE rather than INVISIBLE, so lessons without a video leave no empty gap where the
            // badge would be.
            holder.videoBadge.visibility = if (lesson.hasVideo) View.VISIBLE else View.GONE
        }
        /**
         * Each holder looks up its three child views once, so binding a recycled row only sets
         * text and visibility.
         */
        inner class LessonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.title)
            val summary: TextView = view.findViewById(R.id.summary)
            val videoBadge: TextView = view.findViewById(R.id.videoBadge)
        }
    }

    // RecyclerView adapter for tips
    inner class TipAdapter(private val tips: List<String>) : RecyclerView.Adapter<TipAdapter.TipViewHolder>() {
        override fun getItemCount(): Int = tips.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tip, parent, false)
            return TipViewHolder(view)
        }
        override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
            holder.tipText.text = tips[position]
        }
        inner class TipViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The root of item_tip must itself be a TextView, otherwise this cast throws when the
             * first row is created.
             */
            val tipText: TextView = view as TextView
        }
    }

    /**
     * The permissions launcher and both activity launchers are created as fields because
     * registerForActivityResult must run before the activity is started. Their callbacks ignore
     * the returned result and simply re-read the real state.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { updatePermissionStatus() }

    /**
     * Neither result code nor returned data is checked; the role may have been granted or refused,
     * so the status is read again from RoleManager.
     */
    private val roleRequestLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { updatePermissionStatus() }

    private val overlayRequestLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { updatePermissionStatus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Find all views
        scrollView = findViewById(R.id.scrollView)
        academyView = findViewById(R.id.academyView)
        conseilsView = findViewById(R.id.conseilsView)
        bottomNav = findViewById(R.id.bottomNav)

        textRoleStatus = findViewById(R.id.textRoleStatus)
        textOverlayStatus = findViewById(R.id.textOverlayStatus)
        btnActivateRole = findViewById(R.id.btnActivateRole)
        btnActivateOverlay = findViewById(R.id.btnActivateOverlay)
        cacheInfo = findViewById(R.id.cacheInfo)

        academyRecycler = findViewById(R.id.recyclerView)
        conseilsRecycler = findViewById(R.id.conseilsRecycler)
        academyEmpty = findViewById(R.id.emptyText)
        conseilsEmpty = findViewById(R.id.conseilsEmpty)

        // RecyclerView setup
        academyRecycler.layoutManager = LinearLayoutManager(this)
        conseilsRecycler.layoutManager = LinearLayoutManager(this)

        // Première lettre de chaque mot en gras et en couleur
        val acronym = findViewById<TextView>(R.id.textPelnobexAcronym)
        val color = ContextCompat.getColor(this, R.color.pelnobex_green)
        val words = listOf("Sensibilisation", "Prévention", "Assistance", "Réaction", "Offensive")
        val spannable = android.text.SpannableStringBuilder()
        // Each word is appended and then only its first character is styled. For example,
        // "Sensibilisation, " is 17 characters, so the second word's span covers [17, 18), its
        // letter P.
        for ((i, w) in words.withIndex()) {
            val start = spannable.length
            spannable.append(w)
            val end = start + 1
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the separator and later words appended right after
            // the styled letter from being pulled into the bold and colour spans.
            spannable.setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                start,
                end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                android.text.style.ForegroundColorSpan(color),
                start,
                end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // A separator goes only between words, so the text does not end with ", ".
            if (i < words.size - 1) {
                spannable.append(", ")
            }
        }
        acronym.text = spannable

        // Bottom navigation listener
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Returning true lets the navigation view mark this tab as selected.
                R.id.nav_home -> {
                    showView(scrollView)
                    true
                }
                R.id.nav_academy -> {
                    // The Academy screen opens on its own; false keeps the shown tab selected.
                    startActivity(Intent(this, AcademyActivity::class.java))
                    false
                }
                R.id.nav_conseils -> {
                    showView(conseilsView)
                    true
                }
                else -> false
            }
        }

        // Permission buttons
        btnActivateRole.setOnClickListener {
            // When the role is already held, the button leads to the default-apps settings, where
            // the user can hand the role to another app. If no activity handles that intent,
            // startActivity throws and the general settings screen opens instead.
            if (hasRolePermission) {
                // Déjà actif, rediriger vers les paramètres des applications par défaut
                try {
                    startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                } catch (_: Exception) {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }
            } else {
                // Demander l'activation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Below API 29 there is no RoleManager, so the button does nothing there. If
                    // the role is unavailable on the device, no request is made either.
                    val rm = getSystemService(RoleManager::class.java)
                    if (rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                        roleRequestLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
                    }
                }
            }
        }

        btnActivateOverlay.setOnClickListener {
            // The package: URI opens the overlay setting for this app directly, not the list of
            // all apps.
            overlayRequestLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }

        findViewById<Button>(R.id.btnSyncNow).setOnClickListener {
            cacheInfo.text = getString(R.string.sending)
            // lifecycleScope runs on the main thread, so the cacheInfo updates below are allowed.
            // The IO blocks switch threads only for the network and database calls.
            lifecycleScope.launch {
                try {
                    // Sync depuis le serveur, page par page
                    var totalSynced = 0
                    var totalPrefixesSynced = 0
                    var page = 1
                    var hasMore = true

                    // Pages are requested from 1 upward until the server reports no more pages.
                    // For example, with pages of 500, 500 and 200 numbers, the loop runs three
                    // times and totalSynced ends at 1200.
                    while (hasMore) {
                        val response = withContext(Dispatchers.IO) {
                            PelnobexApiClient.api.syncBlocklist(page)
                        }

                        // Every mapped entry is stamped with the current time at mapping, so all
                        // rows in one page share almost the same lastUpdated.
                        val entries = response.numbers.map { dto ->
                            BlocklistEntry(
                                phoneNumber = dto.number,
                                status = dto.status,
                                label = dto.label,
                                source = dto.source,
                                trustScore = dto.trustScore,
                                lastUpdated = System.currentTimeMillis()
                            )
                        }

                        // Each page is written before the next one is requested. If a later
                        // request fails, the pages already stored stay in the cache.
                        withContext(Dispatchers.IO) {
                            database.blocklistDao().insertAll(entries)
                        }

                        // Charger les préfixes sur la page 1
                        val prefixes = response.prefixes
                        // Prefixes are only read from the first page. A null or empty list leaves
                        // the stored prefixes untouched and totalPrefixesSynced at 0.
                        if (page == 1 && !prefixes.isNullOrEmpty()) {
                            val prefixEntries = prefixes.map { p ->
                                PrefixEntry(
                                    prefix = p.prefix,
                                    label = p.label,
                                    lastUpdated = System.currentTimeMillis()
                                )
                            }
                            withContext(Dispatchers.IO) {
                                // Clearing first makes the prefix table exactly match the server's
                                // list, so prefixes the server no longer sends are dropped.
                                database.prefixDao().deleteAll()
                                database.prefixDao().insertAll(prefixEntries)
                            }
                            totalPrefixesSynced = prefixEntries.size
                        }

                        totalSynced += entries.size
                        // The progress text that follows shows the running count against the
                        // server's reported total, for example 500/1200 after the first page.
                        hasMore = response.hasMore
                        page++

                        // Mise à jour UI intermédiaire
                        cacheInfo.text = "Synchronisation... $totalSynced/${response.total}"
                    }

                    // Vérification finale
                    val count = withContext(Dispatchers.IO) {
                        // The final figure is the DAO's row count, not totalSynced, so it reflects
                        // what the table actually holds after all inserts.
                        database.blocklistDao().count()
                    }
                    // The prefix suffix is shown only when page 1 carried prefixes.
                    val prefixInfo = if (totalPrefixesSynced > 0) " + $totalPrefixesSynced préfixes" else ""
                    cacheInfo.text = getString(R.string.cache_count, count) + prefixInfo
                } catch (e: Exception) {
                    // Any failure in a request, a mapping or a database write ends the loop and
                    // lands here.
                    Log.e("MainActivity", "Sync failed: ${e.message}", e)
                    val count = withContext(Dispatchers.IO) {
                        // The count read is wrapped again so that a database error here cannot
                        // throw out of the catch block. It shows 0 instead.
                        try { database.blocklistDao().count() } catch (_: Exception) { 0 }
                    }
                    // The message is cut to 50 characters to keep the status line short. A null
                    // message falls back to a fixed text.
                    val msg = e.message?.take(50) ?: "Erreur inconnue"
                    cacheInfo.text = "Erreur: $msg (cache: $count)"
                }
            }
        }

        // Déclarer rapidement le dernier appel reçu
        findViewById<Button>(R.id.lastCallDeclare).setOnClickListener {
            startActivity(Intent(this, DeclareActivity::class.java))
        }

        // Sets the status views right away, before the first onResume runs the same refresh again.
        updatePermissionStatus()

        // Initial hardcoded academy lessons
        val lessons = listOf(
            Lesson("Reconnaître un appel frauduleux", "Apprenez à identifier les signes d'une arnaque téléphonique.", true),
            Lesson("Les techniques des arnaqueurs", "Découvrez les méthodes utilisées par les escrocs.", true),
            Lesson("Protéger vos données personnelles", "Comment sécuriser vos informations sensibles.", false),
            Lesson("Que faire en cas d'arnaque ?", "Les étapes à suivre si vous êtes victime.", false)
        )
        // The lists are filled in code, so one branch always wins, but the empty text appears only
        // if a list has no items.
        if (lessons.isEmpty()) {
            academyEmpty.visibility = View.VISIBLE
            academyRecycler.visibility = View.GONE
        } else {
            academyEmpty.visibility = View.GONE
            academyRecycler.visibility = View.VISIBLE
            academyRecycler.adapter = LessonAdapter(lessons)
        }

        // Initial hardcoded conseils (tips)
        val conseils = listOf(
            "Ne communiquez jamais vos codes bancaires par téléphone, même si l'appelant prétend être votre banque.",
            "Raccrochez immédiatement si on vous demande d'installer une application ou de partager votre écran.",
            "Vérifiez toujours l'identité de l'appelant en rappelant le numéro officiel de l'organisme.",
            "Ne cliquez jamais sur les liens reçus par SMS suite à un appel suspect.",
            "Signalez tout appel suspect sur la plateforme 33700 ou directement dans l'application PELNOBEX."
        )
        if (conseils.isEmpty()) {
            conseilsEmpty.visibility = View.VISIBLE
            conseilsRecycler.visibility = View.GONE
        } else {
            conseilsEmpty.visibility = View.GONE
            conseilsRecycler.visibility = View.VISIBLE
            conseilsRecycler.adapter = TipAdapter(conseils)
        }

        // Nombre d'entrées en cache
        lifecycleScope.launch {
            // Shows the current cache size at launch. Any read error is shown as 0 and is not
            // reported.
            val count = withContext(Dispatchers.IO) {
                try { database.blocklistDao().count() } catch (_: Exception) { 0 }
            }
            cacheInfo.text = getString(R.string.cache_count, count)
        }

        // Demander les permissions
        val needed = requiredPermissions.filter {
            // Only permissions not yet granted are requested. When all are granted, no dialog
            // appears.
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            permissionsLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * The user may grant or revoke the role or the overlay permission in system settings while
     * away, so the status is read again each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        updatePermissionStatus()
    }

    /** Affiche la vue spécifiée et cache les autres */
    private fun showView(layout: FrameLayout) {
        // Exactly one container stays visible: each view is compared with the requested one, and
        // only the match is shown.
        scrollView.visibility = if (layout == scrollView) View.VISIBLE else View.GONE
        academyView.visibility = if (layout == academyView) View.VISIBLE else View.GONE
        conseilsView.visibility = if (layout == conseilsView) View.VISIBLE else View.GONE
    }

    /** Met à jour le statut visuel + active les boutons selon l'état réel */
    private fun updatePermissionStatus() {
        // Vérifications réelles
        hasRolePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isRoleHeld reports the live state. Below API 29 the role does not exist and the flag
            // is false.
            val rm = getSystemService(RoleManager::class.java)
            rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        } else false

        // canDrawOverlays answers for this app at the moment of the call.
        hasOverlayPermission = Settings.canDrawOverlays(this)

        // Notifications : vérification (résultat non utilisé)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        }

        // --- Mise à jour UI ---
        // Permission Screening
        if (hasRolePermission) {
            // The role button stays visible in both states. Only its label changes, while the
            // click handler uses the flag to pick the action.
            textRoleStatus.text = getString(R.string.perm_status_on)
            textRoleStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.success))
            btnActivateRole.text = getString(R.string.action_deactivate)
            btnActivateRole.visibility = View.VISIBLE
        } else {
            textRoleStatus.text = getString(R.string.perm_status_off)
            textRoleStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.danger))
            btnActivateRole.text = getString(R.string.action_activate)
            btnActivateRole.visibility = View.VISIBLE
        }

        // Pastille overlay
        if (hasOverlayPermission) {
            textOverlayStatus.text = getString(R.string.perm_status_on)
            textOverlayStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.success))
            btnActivateOverlay.text = getString(R.string.action_deactivate)
        } else {
            textOverlayStatus.text = getString(R.string.perm_status_off)
            textOverlayStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.danger))
            btnActivateOverlay.text = getString(R.string.action_activate)
        }
        // Visibility is set outside the branches because the overlay button is shown in both
        // states.
        btnActivateOverlay.visibility = View.VISIBLE

        // Statut utilisateur (résumé)
        val statusText = if (hasRolePermission && hasOverlayPermission) getString(R.string.protection_active)
            else if (hasRolePermission) "Filtrage actif" else if (hasOverlayPermission) "Overlay actif" else getString(R.string.home_sigle)
        // The summary picks from four cases: both granted gives protection_active, only the role
        // gives "Filtrage actif", only the overlay gives "Overlay actif", and neither gives the
        // home_sigle string.
        findViewById<TextView>(R.id.textUserStatus).text = statusText
    }
}
