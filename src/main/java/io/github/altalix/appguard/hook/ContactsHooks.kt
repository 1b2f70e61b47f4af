/*
 * Hooks every ContentResolver.query overload and acts only on URIs whose authority belongs to a
 * known contact source. When the contacts mode is RESTRICT and that authority is in the policy's
 * restricted set, the app gets an empty cursor. With a projection, the cursor is built in before()
 * and the real query is skipped; without one, the real query runs and after() swaps its result,
 * using a param extra to carry the api label between the two callbacks. Every other watched query
 * passes through and is recorded as OBSERVED.
 */
package io.github.altalix.appguard.hook

import android.content.ContentResolver
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import de.robv.android.xposed.XC_MethodHook

import io.github.altalix.appguard.policy.AuditAction
import io.github.altalix.appguard.policy.Category
import io.github.altalix.appguard.policy.ContactSources
import io.github.altalix.appguard.policy.EffectivePolicy
import io.github.altalix.appguard.policy.Feature
import io.github.altalix.appguard.policy.Mode
import io.github.altalix.appguard.policy.Outcome

/**
 * Contacts — in-process, scoped ContentResolver.query filter. Denies only the restricted providers
 * and returns an empty cursor with the real columns. Everything else passes through.
 */
object ContactsHooks {

    private val depth = ThreadLocal<IntArray>()
    private const val KEY_EMPTY_AFTER = "appguard.contacts.empty"
    /**
     * Computed once, when the object is initialised, from every ContactSources id.
     */
    private val WATCHED = ContactSources.authoritiesOf(ContactSources.ALL.map { it.id }.toSet())

    fun install(rt: HookRuntime): String {
        val count = hookAllDeclared(ContentResolver::class.java, "query", Query(rt))
        check(count > 0) { "ContentResolver.query not found" }
        return "ContentResolver.query overloads hooked: $count"
    }

    private class Query(rt: HookRuntime) : GuardedHook(rt, Feature.CONTACTS, depth) {

        override fun before(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            // A non-Uri first argument or a URI without an authority leaves the query untouched
            // and unaudited.
            val uri = param.args.getOrNull(0) as? Uri ?: return
            val authority = uri.authority ?: return
            if (authority !in WATCHED) return
            val api = "ContentResolver.query($authority)"

            // Both conditions must hold to deny: RESTRICT mode for an authority outside the
            // restricted set still passes and is logged with policy.contacts as its mode.
            if (policy.contacts != Mode.RESTRICT || authority !in policy.restrictedContactAuthorities) {
                runtime.record(policy, Category.CONTACTS, api, policy.contacts, AuditAction.OBSERVED,
                    Outcome.SUCCEEDED, "passed through")
                return
            }

            // Short-circuit: return an empty cursor with the right columns.
            val proj = param.args.getOrNull(1) as? Array<String>
            // An explicit projection gives the columns up front, so the real provider is never
            // queried.
            if (proj != null) {
                param.result = MatrixCursor(proj) // well-formed empty cursor
                runtime.record(policy, Category.CONTACTS, api, Mode.RESTRICT, AuditAction.RESTRICTED,
                    Outcome.SUCCEEDED, "returned no rows")
            } else {
                // null projection → columns are only known from the real cursor; replace it in after().
                param.setObjectExtra(KEY_EMPTY_AFTER, api)
            }
        }

        override fun after(param: XC_MethodHook.MethodHookParam, policy: EffectivePolicy) {
            // The extra is set only in the null-projection branch of before(), so every other call
            // returns here unchanged.
            val api = param.getObjectExtra(KEY_EMPTY_AFTER) as? String ?: return
            val real = param.result as? Cursor ?: return
            // Column names are read before close(), which releases the real cursor the app will
            // never see.
            val cols = real.columnNames
            real.close()
            param.result = MatrixCursor(cols)
            runtime.record(policy, Category.CONTACTS, api, Mode.RESTRICT, AuditAction.RESTRICTED,
                Outcome.SUCCEEDED, "returned no rows")
        }
    }
}
