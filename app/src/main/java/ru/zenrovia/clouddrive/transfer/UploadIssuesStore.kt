/*
 * Keeps a process-wide, in-memory list of failed uploads that need user attention, using string
 * kinds and statuses. Failures enter through record or recordNameConflict, which store an issue
 * with status "open". record can also overwrite an issue it is given by id. get and stats see only
 * issues whose status is "open" or "resolving". markStatus changes statuses and purges resolved or
 * dropped entries, and updateDestination reopens an issue with a new folder and name so it can be
 * retried.
 */
package ru.zenrovia.clouddrive.transfer

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.ApiException

/** Локальное хранилище проблем загрузки, требующих внимания. */
object UploadIssuesStore {

    /**
     * Copy-on-write list, so filters and loops iterate over a snapshot while other threads add,
     * replace or remove entries.
     */
    private val issues = CopyOnWriteArrayList<UploadIssue>()

    fun openIssues(): List<UploadIssue> =
        issues.filter { it.status == "open" || it.status == "resolving" }

    /**
     * Returns null for an unknown id, and also for a stored issue whose status is neither "open"
     * nor "resolving".
     */
    fun get(id: String): UploadIssue? = openIssues().firstOrNull { it.id == id }

    /** Сводка открытых проблем: сетевые, конфликты имён, конфликты с найденными двойниками по содержимому и прочие. */
    fun stats(): Map<String, Int> {
        val open = openIssues()
        var network = 0
        var nameConflict = 0
        var withTwins = 0
        var other = 0
        for (i in open) {
            when (i.kind) {
                "network" -> network++
                "name_conflict" -> {
                    // withTwins counts only name conflicts whose contentTwins array is non-empty,
                    // so it is a subset of nameConflict. total equals network + nameConflict +
                    // other.
                    nameConflict++
                    if ((i.contentTwins?.length() ?: 0) > 0) withTwins++
                }
                else -> other++
            }
        }
        return mapOf(
            "network" to network,
            "nameConflict" to nameConflict,
            "withTwins" to withTwins,
            "other" to other,
            "total" to open.size,
        )
    }

    fun classify(err: ApiException): String {
        // A missing code or message becomes an empty string, and both are lowercased so the
        // keyword checks below ignore case.
        val code = err.code?.lowercase().orEmpty()
        val message = err.message?.lowercase().orEmpty()
        // The name-conflict test runs first, so an error with existing set counts as a conflict
        // even at status 0. A 409 counts only with a conflict keyword; for example, 409 with "lock
        // held" ends as "other".
        if (code == "name_conflict" || err.existing != null) return "name_conflict"
        if (err.status == 409 && listOf("именем", "уже есть", "name", "conflict", "exists").any(message::contains)) {
            return "name_conflict"
        }
        // Status 0 or 504 means network, and so do network words in the message; for example,
        // status 500 with "connection reset" is "network".
        if (err.status == 0 || err.status == 504 || code == "timeout") return "network"
        if (listOf("сеть", "таймаут", "network", "unavailable", "timed out", "connection").any(message::contains)) {
            return "network"
        }
        return "other"
    }

    /** Повторять имеет смысл только для дефектов среды/пропускной способности. */
    fun isTransient(err: Throwable): Boolean {
        val api = err as? ApiException
        val status = api?.status ?: 0
        val code = api?.code?.lowercase().orEmpty()
        val message = (err.message ?: "").lowercase()
        // Refusals are checked before retry signals. A 503 whose message mentions a quota returns
        // false, and a 507 never reaches the status >= 500 rule.
        if (code == "name_conflict" || api?.existing != null || status == 409) return false
        if (status in listOf(401, 403, 413, 422, 507)) return false
        if (listOf("квот", "quota", "слишком большой", "недостаточно прав", "запрещ").any(message::contains)) return false
        // A throwable that is not an ApiException gets status 0 here, so it is transient unless
        // its message hit a refusal word above.
        if (status == 0 || status == 429 || status >= 500) return true
        if (code == "timeout") return true
        // Other statuses, such as 400 or 404, are retried only when the message holds one of these
        // words.
        return listOf(
            "каталог объекта", "timeout", "таймаут", "сеть", "network",
            "unavailable", "временно", "lock", "занят", "connection",
        ).any(message::contains)
    }

    fun record(
        name: String,
        folderId: Int?,
        uriString: String,
        sizeBytes: Long,
        err: Throwable,
        issueId: String? = null,
    ): UploadIssue {
        val api = err as? ApiException
        // A new id is the first 12 characters of a random UUID. A given issueId is kept, so a
        // retry updates its own entry.
        val id = issueId ?: UUID.randomUUID().toString().take(12)
        // Only an ApiException is classified. Any other throwable is stored as "other" with no
        // code, existing or twins.
        val savedKind = if (api != null) classify(api) else "other"
        val saved = UploadIssue(
            id = id,
            kind = savedKind,
            code = api?.code,
            name = name,
            folderId = folderId,
            uriString = uriString,
            sizeBytes = sizeBytes,
            error = err.message ?: "Ошибка загрузки",
            existing = api?.existing,
            contentTwins = api?.contentTwins,
            contentSha256 = api?.contentSha256,
            status = "open",
        )
        // If issueId is not found, for example after markStatus purged it, the issue is appended
        // under that id instead.
        if (issueId != null) {
            val idx = issues.indexOfFirst { it.id == issueId }
            if (idx >= 0) {
                issues[idx] = saved
                return saved
            }
        }
        issues.add(saved)
        return saved
    }

    /** Записывает конфликт имени файла. */
    fun recordNameConflict(
        name: String,
        folderId: Int?,
        uriString: String,
        sizeBytes: Long,
        existing: JSONObject?,
    ): UploadIssue {
        // Always gets a fresh id, so repeated calls for the same file add separate entries. The
        // empty contentTwins array keeps it out of withTwins.
        val issue = UploadIssue(
            id = UUID.randomUUID().toString().take(12),
            kind = "name_conflict",
            code = "name_conflict",
            name = name,
            folderId = folderId,
            uriString = uriString,
            sizeBytes = sizeBytes,
            error = "Файл с таким именем уже есть",
            existing = existing,
            contentTwins = JSONArray(),
            contentSha256 = null,
            status = "open",
        )
        issues.add(issue)
        return issue
    }

    /** Проставляет статус задачам с указанными id. */
    fun markStatus(ids: Collection<String>, status: String) {
        val set = ids.toSet()
        for (i in issues) {
            if (i.id in set) i.status = status
        }
        // Решённые/отменённые убираем — остаётся только то, что требует внимания.
        if (status == "resolved" || status == "dropped") {
            // The purge runs only when the new status is "resolved" or "dropped". Other statuses,
            // such as "resolving", stay stored.
            issues.removeAll { it.status == "resolved" || it.status == "dropped" }
        }
    }

    /** Назначает задаче новую папку/имя и снова открывает её. Возвращает обновлённую. */
    fun updateDestination(issueId: String, folderId: Int?, name: String): UploadIssue? {
        // Searches all stored issues, not only open ones, so a hidden issue can be reopened.
        val idx = issues.indexOfFirst { it.id == issueId }
        if (idx < 0) return null
        val old = issues[idx]
        // A blank name keeps the old one, but folderId is always replaced, so null overwrites the
        // previous folder.
        val updated = old.copy(
            name = name.ifBlank { old.name },
            folderId = folderId,
            status = "open",
        )
        issues[idx] = updated
        return updated
    }
}
