// Stand-in for the CloudDrive server (stubs/): the in-memory store behind StandInServer. Used by the app's tests
// and by the README's start command; it is not the real server. It does the real work on what is stored:
// folders, files and their contents (by SHA-256), trash, favourites, shares, versions, grants, upload sessions,
// profile, notifications, devices and the update release.
package ru.zenrovia.clouddrive.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

/** An error answered as the JSON body the client parses: {"error", "code", …extra}. */
class ApiError(val status: Int, message: String, val code: String? = null, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message)

class User(val id: Int, val email: String, var displayName: String, val role: String = "user") {
    var avatar: ByteArray? = null
    var avatarMime = "application/octet-stream"
}

class Folder(val id: Int, var name: String, var parentId: Int?, val createdAt: Instant) {
    var updatedAt = createdAt
    var deletedAt: Instant? = null
    /** Deleted by itself (shown in the trash), not only with a deleted parent folder. */
    var trashRoot = false
    /** Id of the trashed folder this item went to the trash with. */
    var trashBatch: Int? = null
}

class Version(val id: Int, val fileId: Int, val major: Int, val minor: Int, val sha: String, val size: Long,
              val mime: String, val createdAt: Instant)

class StoredFile(val id: Int, var name: String, var folderId: Int?, val createdAt: Instant) {
    var updatedAt = createdAt
    var deletedAt: Instant? = null
    var trashRoot = false
    var trashBatch: Int? = null
    val versions = mutableListOf<Version>()
    val current get() = versions.last()
}

class ShareEvent(val id: Int, val action: String, val ip: String?, val toEmail: String?, val at: Instant)

class Share(val id: Int, val type: String, val resourceId: Int, val token: String, val createdAt: Instant) {
    var passwordSha: String? = null
    var expiresAt: Instant? = null
    var maxDownloads: Int? = null
    var downloadCount = 0
    var allowInternal = true
    var allowExternal = true
    var allowDownload = true
    var revokedAt: Instant? = null
    val events = mutableListOf<ShareEvent>()
}

class Grant(val id: Int, val type: String, val resourceId: Int, val granteeId: Int, var role: String,
            var inherit: Boolean, val createdAt: Instant) {
    var updatedAt = createdAt
}

class Notification(val id: Long, val type: String, val title: String, val body: String, val createdAt: Instant) {
    var readAt: Instant? = null
}

class UploadSession(val id: String, val name: String, val folderId: Int?, val size: Long, val mime: String,
                    val chunkSize: Int, val totalChunks: Int, val policy: String?, val replaceId: Int?) {
    val chunks = HashMap<Int, ByteArray>()
    var file: StoredFile? = null
    val missing get() = if (file != null) emptyList() else (0 until totalChunks).filter { it !in chunks }
    fun chunkLength(i: Int): Int = minOf(chunkSize.toLong(), size - i.toLong() * chunkSize).toInt()
}

class Device(val token: String, val secret: String, val installId: String, val info: Map<String, String>, val at: Instant)

class Release(val versionName: String, val versionCode: Int, val bytes: ByteArray, val changelog: String, val at: Instant) {
    val sha256 = sha256Hex(bytes)
}

class Email(val to: String, val message: String, val shareUrl: String)

fun sha256Hex(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

fun randomHex(bytes: Int): String = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

class StandInStore(var quotaBytes: Long = 10L shl 30) {
    /** Days a deleted item stays in the trash before it is purged. */
    var retentionDays = 30
    /** Largest chunk the server takes; a client's larger pick is lowered to it. */
    var maxChunkBytes = 64 shl 20
    /** Origin the share URLs are built on (set by the server at start). */
    var origin = ""

    val owner = User(1, "owner@clouddrive.test", "Владелец")
    val users = mutableListOf(owner, User(2, "colleague@clouddrive.test", "Коллега"), User(3, "guest@clouddrive.test", "Гость"))
    val folders = LinkedHashMap<Int, Folder>()
    val files = LinkedHashMap<Int, StoredFile>()
    val blobs = HashMap<String, ByteArray>()
    val favorites = LinkedHashMap<Pair<String, Int>, Instant>()
    val shares = LinkedHashMap<Int, Share>()
    val grants = mutableListOf<Grant>()
    val notifications = mutableListOf<Notification>()
    val uploads = HashMap<String, UploadSession>()
    val devices = HashMap<String, Device>()
    /** Enrollment key → its 2FA code (null: no 2FA). A key is used up by the enrollment it makes. */
    val enrollKeys = HashMap<String, String?>()
    private val challenges = HashMap<String, String>()
    val outbox = mutableListOf<Email>()
    var release: Release? = null
    /** Bytes received by PUT /uploads/{id}/chunks/{i}, counted per request. */
    var chunkRequests = 0
    var chunkBytesReceived = 0L
    /** Whether content GETs honour Range (false: always the whole content with 200, as behind a proxy that drops it). */
    var rangeSupport = true
    /** "METHOD path status" of every request answered, in order. */
    val log = mutableListOf<String>()

    private var nextId = 1
    private fun id() = nextId++
    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    // ---------------------------------------------------------------- devices

    @Synchronized fun createEnrollmentKey(mfa: Boolean): Pair<String, String?> {
        val key = "ek_" + randomHex(6)
        val code = if (mfa) (100000 + SecureRandom().nextInt(900000)).toString() else null
        enrollKeys[key] = code
        return key to code
    }

    /** POST /api/v1/devices/enroll. Answers the body of a 200; errors are thrown. */
    @Synchronized fun enroll(body: Map<String, String?>): Map<String, Any?> {
        val key = body["enrollment_key"].orEmpty()
        if (key !in enrollKeys) throw ApiError(403, "Ключ привязки недействителен или уже использован", "invalid_key")
        val installId = body["install_id"].orEmpty()
        if (installId.isBlank()) throw ApiError(400, "Не передан install_id", "bad_request")
        val code = enrollKeys[key]
        if (code != null) {
            val challenge = body["challenge_id"]
            if (challenge.isNullOrBlank() || body["mfa_code"].isNullOrBlank()) {
                val id = "ch_" + randomHex(8)
                challenges[id] = key
                return mapOf("ok" to true, "status" to "mfa_required", "challenge_id" to id, "message" to "Введите код 2FA")
            }
            if (challenges[challenge] != key) throw ApiError(403, "Запрос 2FA истёк, начните привязку заново", "invalid_mfa")
            if (body["mfa_code"]!!.trim() != code) throw ApiError(403, "Неверный код 2FA", "invalid_mfa")
            challenges.remove(challenge)
        }
        enrollKeys.remove(key)
        val device = addDevice(installId, body.filterValues { it != null }.mapValues { it.value!! })
        notify("device_enrolled", "Новое устройство", "Привязано устройство ${body["platform"] ?: ""} ${body["os_version"] ?: ""}".trim())
        return mapOf("ok" to true, "status" to "enrolled", "device_token" to device.token, "device_secret" to device.secret)
    }

    /** A device enrolled without the enrollment exchange (tests of the other jobs start from it). */
    @Synchronized fun addDevice(installId: String, info: Map<String, String> = emptyMap()): Device =
        Device("dt_" + randomHex(12), randomHex(32), installId, info, now()).also { devices[it.token] = it }

    // ---------------------------------------------------------------- tree

    fun liveFolder(id: Int?): Folder? = id?.let { folders[it] }?.takeIf { it.deletedAt == null }
    fun liveFile(id: Int): StoredFile? = files[id]?.takeIf { it.deletedAt == null }
    fun folderOr404(id: Int) = liveFolder(id) ?: throw ApiError(404, "Папка не найдена", "not_found")
    fun fileOr404(id: Int) = liveFile(id) ?: throw ApiError(404, "Файл не найден", "not_found")
    private fun parentOr404(id: Int?) { if (id != null) folderOr404(id) }

    fun folderPath(id: Int?): String = if (id == null) "" else folders[id]!!.let { folderPath(it.parentId) + "/" + it.name }
    fun filePath(f: StoredFile) = folderPath(f.folderId) + "/" + f.name
    fun childFolders(parent: Int?) = folders.values.filter { it.deletedAt == null && it.parentId == parent }
    fun childFiles(parent: Int?) = files.values.filter { it.deletedAt == null && it.folderId == parent }

    /** Logical bytes of the stored files, the trash included. */
    fun usedBytes(): Long = files.values.sumOf { it.current.size }

    private fun checkName(name: String): String {
        val n = name.trim()
        if (n.isEmpty() || n == "." || n == ".." || n.contains('/')) throw ApiError(422, "Недопустимое имя: «$name»", "invalid_name")
        return n
    }

    private fun conflict(what: String, existing: Map<String, Any?>): Nothing =
        throw ApiError(409, "$what с таким именем уже есть", "name_conflict", mapOf("existing" to existing))

    private fun folderConflict(parent: Int?, name: String, except: Int? = null) {
        childFolders(parent).firstOrNull { it.name == name && it.id != except }?.let {
            conflict("Папка", mapOf("id" to it.id, "name" to it.name, "path" to folderPath(it.id)))
        }
    }

    private fun fileConflict(folder: Int?, name: String, except: Int? = null) {
        childFiles(folder).firstOrNull { it.name == name && it.id != except }?.let {
            conflict("Файл", mapOf("id" to it.id, "name" to it.name, "path" to filePath(it), "size_bytes" to it.current.size))
        }
    }

    /** "a.txt" → "a (1).txt", the first name not taken in the folder. */
    private fun freeName(taken: Collection<String>, name: String): String {
        if (name !in taken) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        return generateSequence(1) { it + 1 }.map { "${name.substring(0, dot)} ($it)${name.substring(dot)}" }.first { it !in taken }
    }

    @Synchronized fun createFolder(name: String, parentId: Int?): Folder {
        val n = checkName(name)
        parentOr404(parentId)
        folderConflict(parentId, n)
        return Folder(id(), n, parentId, now()).also { folders[it.id] = it }
    }

    @Synchronized fun patchFolder(id: Int, name: String?, moveTo: Int?, move: Boolean): Folder {
        val f = folderOr404(id)
        val newName = name?.let(::checkName) ?: f.name
        val newParent = if (move) moveTo else f.parentId
        if (move) {
            parentOr404(newParent)
            var p = newParent
            while (p != null) {
                if (p == id) throw ApiError(422, "Нельзя переместить папку в саму себя или во вложенную", "invalid_move")
                p = folders[p]!!.parentId
            }
        }
        folderConflict(newParent, newName, except = id)
        f.name = newName; f.parentId = newParent; f.updatedAt = now()
        return f
    }

    @Synchronized fun patchFile(id: Int, name: String?, moveTo: Int?, move: Boolean): StoredFile {
        val f = fileOr404(id)
        val newName = name?.let(::checkName) ?: f.name
        val newFolder = if (move) moveTo else f.folderId
        parentOr404(newFolder)
        fileConflict(newFolder, newName, except = id)
        f.name = newName; f.folderId = newFolder; f.updatedAt = now()
        return f
    }

    // ---------------------------------------------------------------- trash

    private fun subtree(folderId: Int): Pair<List<Folder>, List<StoredFile>> {
        val fs = mutableListOf<Folder>()
        val queue = ArrayDeque(listOf(folderId))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            fs += folders[id]!!
            folders.values.filter { it.parentId == id }.forEach { queue += it.id }
        }
        val ids = fs.map { it.id }.toSet()
        return fs to files.values.filter { it.folderId in ids }
    }

    @Synchronized fun deleteFolder(id: Int) {
        val root = folderOr404(id)
        val t = now()
        val (fs, fl) = subtree(id)
        fs.filter { it.deletedAt == null }.forEach { it.deletedAt = t; it.trashRoot = false; it.trashBatch = id }
        fl.filter { it.deletedAt == null }.forEach { it.deletedAt = t; it.trashRoot = false; it.trashBatch = id }
        root.trashRoot = true; root.trashBatch = null
    }

    @Synchronized fun deleteFile(id: Int) {
        val f = fileOr404(id)
        f.deletedAt = now(); f.trashRoot = true; f.trashBatch = null
    }

    fun purgeAfter(deletedAt: Instant): Instant = deletedAt.plus(retentionDays.toLong(), ChronoUnit.DAYS)

    /** Purges what has stayed in the trash longer than the retention period. */
    @Synchronized fun expireTrash() {
        val t = now()
        val expiredFolders = folders.values.filter { it.trashRoot && purgeAfter(it.deletedAt!!) <= t }.map { it.id }
        val expiredFiles = files.values.filter { it.trashRoot && purgeAfter(it.deletedAt!!) <= t }.map { it.id }
        // A trashed item inside an expired folder goes with it.
        expiredFolders.forEach { if (folders[it]?.trashRoot == true) purgeFolder(it) }
        expiredFiles.forEach { if (files[it]?.trashRoot == true) purgeFile(it) }
        if (expiredFolders.size + expiredFiles.size > 0) {
            notify("trash_expired", "Корзина очищена", "Удалено навсегда: ${expiredFolders.size + expiredFiles.size} (срок хранения $retentionDays дн.)")
        }
    }

    @Synchronized fun trashFolders() = folders.values.filter { it.trashRoot }
    @Synchronized fun trashFiles() = files.values.filter { it.trashRoot }

    private fun trashedFolder(id: Int) = folders[id]?.takeIf { it.trashRoot } ?: throw ApiError(404, "Папки нет в корзине", "not_found")
    private fun trashedFile(id: Int) = files[id]?.takeIf { it.trashRoot } ?: throw ApiError(404, "Файла нет в корзине", "not_found")

    /** Restores into the old folder, or the root when that one is gone; a taken name gets a suffix. */
    @Synchronized fun restoreFile(id: Int): Int {
        val f = trashedFile(id)
        if (liveFolder(f.folderId) == null) f.folderId = null
        f.name = freeName(childFiles(f.folderId).map { it.name }, f.name)
        f.deletedAt = null; f.trashRoot = false; f.updatedAt = now()
        return 1
    }

    @Synchronized fun restoreFolder(id: Int): Int {
        val root = trashedFolder(id)
        if (liveFolder(root.parentId) == null) root.parentId = null
        root.name = freeName(childFolders(root.parentId).map { it.name }, root.name)
        val batch = folders.values.filter { it.trashBatch == id } + root
        val batchFiles = files.values.filter { it.trashBatch == id }
        batch.forEach { it.deletedAt = null; it.trashRoot = false; it.trashBatch = null }
        batchFiles.forEach { it.deletedAt = null; it.trashBatch = null }
        return batch.size + batchFiles.size
    }

    @Synchronized fun purgeFile(id: Int) {
        trashedFile(id)
        dropFile(id)
    }

    @Synchronized fun purgeFolder(id: Int) {
        trashedFolder(id)
        val (fs, fl) = subtree(id)
        fl.forEach { dropFile(it.id) }
        fs.forEach { folders.remove(it.id); dropRefs("folder", it.id) }
    }

    private fun dropFile(id: Int) {
        files.remove(id)
        dropRefs("file", id)
        val used = files.values.flatMap { f -> f.versions.map { it.sha } }.toSet() + uploads.values.mapNotNull { it.file?.current?.sha }
        blobs.keys.retainAll(used)
    }

    private fun dropRefs(type: String, id: Int) {
        favorites.remove(type to id)
        shares.values.removeIf { it.type == type && it.resourceId == id }
        grants.removeIf { it.type == type && it.resourceId == id }
    }

    // ---------------------------------------------------------------- favourites, shares, grants

    fun resourceOr404(type: String, id: Int): Any = if (type == "folder") folderOr404(id) else fileOr404(id)

    @Synchronized fun star(type: String, id: Int) { resourceOr404(type, id); favorites.putIfAbsent(type to id, now()) }
    @Synchronized fun unstar(type: String, id: Int) { resourceOr404(type, id); favorites.remove(type to id) }

    fun hasShares(type: String, id: Int) = shares.values.any { it.type == type && it.resourceId == id && it.revokedAt == null }

    @Synchronized fun createShare(type: String, id: Int, ttl: Int?, password: String?, maxDownloads: Int?,
                                  internal: Boolean, external: Boolean, download: Boolean, ip: String?): Share {
        resourceOr404(type, id)
        val s = Share(id(), type, id, randomHex(12), now())
        s.expiresAt = ttl?.takeIf { it > 0 }?.let { s.createdAt.plusSeconds(it.toLong()) }
        s.passwordSha = password?.takeIf { it.isNotEmpty() }?.let { sha256Hex(it.toByteArray()) }
        s.maxDownloads = maxDownloads
        s.allowInternal = internal; s.allowExternal = external; s.allowDownload = download
        shares[s.id] = s
        event(s, "created", ip)
        return s
    }

    fun shareOr404(id: Int) = shares[id] ?: throw ApiError(404, "Ссылка не найдена", "not_found")

    private fun liveShare(id: Int) = shareOr404(id).also {
        if (it.revokedAt != null) throw ApiError(409, "Ссылка отозвана", "share_revoked")
    }

    fun event(s: Share, action: String, ip: String?, to: String? = null) {
        s.events += ShareEvent(id(), action, ip, to, now())
    }

    /** Each key present changes its field; JSON null clears (ttl, max_downloads). */
    @Synchronized fun patchShare(id: Int, p: Map<String, Any?>, ip: String?): Share {
        val s = liveShare(id)
        if ("ttl_seconds" in p) s.expiresAt = (p["ttl_seconds"] as Number?)?.toLong()?.takeIf { it > 0 }?.let { now().plusSeconds(it) }
        if (p["clear_password"] == true) s.passwordSha = null
        (p["password"] as String?)?.let {
            if (it.isEmpty()) throw ApiError(422, "Пароль не может быть пустым", "invalid_password")
            s.passwordSha = sha256Hex(it.toByteArray())
        }
        if ("max_downloads" in p) s.maxDownloads = (p["max_downloads"] as Number?)?.toInt()
        (p["allow_download"] as Boolean?)?.let { s.allowDownload = it }
        event(s, "updated", ip)
        return s
    }

    @Synchronized fun revokeShare(id: Int, ip: String?) {
        val s = liveShare(id)
        s.revokedAt = now()
        event(s, "revoked", ip)
    }

    @Synchronized fun emailShare(id: Int, to: String, message: String, ip: String?) {
        val s = liveShare(id)
        val addr = to.trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(addr)) throw ApiError(422, "Некорректный адрес e-mail: «$to»", "invalid_email")
        outbox += Email(addr, message, "$origin/s/${s.token}")
        event(s, "email_sent", ip, addr)
        notify("share_email", "Ссылка отправлена", "Ссылка отправлена на $addr")
    }

    @Synchronized fun grant(type: String, id: Int, email: String, role: String, inherit: Boolean?): Grant {
        resourceOr404(type, id)
        val user = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
            ?: throw ApiError(404, "Пользователь с e-mail «$email» не найден", "user_not_found")
        if (user.id == owner.id) throw ApiError(422, "Нельзя выдать доступ самому себе", "invalid_grantee")
        if (role.isBlank()) throw ApiError(422, "Не указана роль", "invalid_role")
        val g = grants.firstOrNull { it.type == type && it.resourceId == id && it.granteeId == user.id }
        if (g != null) {
            g.role = role.trim(); g.inherit = inherit ?: g.inherit; g.updatedAt = now()
            return g
        }
        return Grant(id(), type, id, user.id, role.trim(), inherit ?: true, now()).also { grants += it }
    }

    @Synchronized fun revokeGrant(type: String, id: Int, granteeId: Int) {
        resourceOr404(type, id)
        if (!grants.removeIf { it.type == type && it.resourceId == id && it.granteeId == granteeId }) {
            throw ApiError(404, "Доступ не найден", "not_found")
        }
    }

    // ---------------------------------------------------------------- files: upload paths

    /** The file a hash check points at: the newest live file with this content. */
    @Synchronized fun fileBySha(sha: String): StoredFile? =
        files.values.filter { it.deletedAt == null && it.current.sha == sha }.maxByOrNull { it.id }

    /**
     * Where new content goes: the file it replaces (policy replace), or a new name (a taken one gets a suffix
     * under policy rename; without a policy it is a 409 name_conflict with the existing file).
     */
    private fun placement(name: String, folderId: Int?, size: Long, policy: String?, replaceId: Int?): Pair<StoredFile?, String> {
        val n = checkName(name)
        parentOr404(folderId)
        val taken = childFiles(folderId).firstOrNull { it.name == n }
        val target = when {
            replaceId != null && replaceId > 0 -> fileOr404(replaceId)
            policy == "replace" -> taken
            else -> null
        }
        if (usedBytes() - (target?.current?.size ?: 0) + size > quotaBytes) {
            throw ApiError(507, "Недостаточно места: квота исчерпана", "quota_exceeded")
        }
        if (target != null) return target to target.name
        if (taken == null) return null to n
        if (policy == "rename") return null to freeName(childFiles(folderId).map { it.name }, n)
        fileConflict(folderId, n)
        error("unreachable")
    }

    /** Stores the content and makes the file, or a new version of the file it replaces. */
    @Synchronized fun putFile(name: String, folderId: Int?, bytes: ByteArray, mime: String?,
                              policy: String? = null, replaceId: Int? = null): StoredFile {
        val (target, finalName) = placement(name, folderId, bytes.size.toLong(), policy, replaceId)
        val sha = sha256Hex(bytes)
        blobs.putIfAbsent(sha, bytes)
        return commit(target, finalName, folderId, sha, bytes.size.toLong(), mime ?: guessMime(finalName))
    }

    private fun commit(target: StoredFile?, name: String, folderId: Int?, sha: String, size: Long, mime: String): StoredFile {
        val t = now()
        val f = target ?: StoredFile(id(), name, folderId, t).also { files[it.id] = it }
        val major = (f.versions.lastOrNull()?.major ?: 0) + 1
        f.versions += Version(id(), f.id, major, 0, sha, size, mime, t)
        f.updatedAt = t
        return f
    }

    /** POST /files/init: a file made from content the server already holds. */
    @Synchronized fun initFromStored(name: String, folderId: Int?, sha: String, size: Long, mime: String?,
                                     policy: String?, replaceId: Int?): StoredFile {
        val bytes = blobs[sha] ?: throw ApiError(404, "Содержимое с таким хешем не найдено", "content_not_found")
        if (bytes.size.toLong() != size) throw ApiError(422, "Размер не совпадает с сохранённым содержимым", "size_mismatch")
        val (target, finalName) = placement(name, folderId, size, policy, replaceId)
        return commit(target, finalName, folderId, sha, size, mime ?: guessMime(finalName))
    }

    @Synchronized fun openUpload(name: String, folderId: Int?, size: Long, mime: String?, chunkSize: Int,
                                 policy: String?, replaceId: Int?): UploadSession {
        if (size < 0) throw ApiError(422, "Недопустимый размер файла", "invalid_size")
        placement(name, folderId, size, policy, replaceId)
        val chunk = chunkSize.coerceIn(1, maxChunkBytes)
        val total = maxOf(1L, (size + chunk - 1) / chunk).toInt()
        val s = UploadSession("up_" + randomHex(10), name, folderId, size, mime ?: guessMime(name), chunk, total,
            policy?.takeIf { it.isNotBlank() }, replaceId)
        uploads[s.id] = s
        return s
    }

    fun uploadOr404(id: String) = uploads[id] ?: throw ApiError(404, "Сессия загрузки не найдена", "upload_not_found")

    @Synchronized fun putChunk(id: String, index: Int, bytes: ByteArray) {
        val s = uploadOr404(id)
        if (s.file != null) throw ApiError(409, "Загрузка уже завершена", "upload_complete")
        if (index !in 0 until s.totalChunks) throw ApiError(422, "Нет части с номером $index", "invalid_chunk")
        if (bytes.size != s.chunkLength(index)) {
            throw ApiError(422, "Часть $index: ${bytes.size} байт вместо ${s.chunkLength(index)}", "invalid_chunk")
        }
        s.chunks[index] = bytes
        chunkRequests++
        chunkBytesReceived += bytes.size
    }

    @Synchronized fun completeUpload(id: String): UploadSession {
        val s = uploadOr404(id)
        if (s.file != null) return s
        if (s.missing.isNotEmpty()) throw ApiError(409, "Не все части получены: ${s.missing}", "chunks_missing")
        val bytes = ByteArray(s.size.toInt())
        s.chunks.forEach { (i, b) -> System.arraycopy(b, 0, bytes, i * s.chunkSize, b.size) }
        s.file = putFile(s.name, s.folderId, bytes, s.mime, s.policy, s.replaceId)
        s.chunks.clear()
        return s
    }

    @Synchronized fun abortUpload(id: String) { uploads.remove(uploadOr404(id).id) }

    @Synchronized fun restoreVersion(fileId: Int, versionId: Int): StoredFile {
        val f = fileOr404(fileId)
        val v = f.versions.firstOrNull { it.id == versionId } ?: throw ApiError(404, "Версия не найдена", "not_found")
        return commit(f, f.name, f.folderId, v.sha, v.size, v.mime)
    }

    fun content(f: StoredFile): ByteArray = blobs[f.current.sha]!!

    // ---------------------------------------------------------------- profile, notifications

    @Synchronized fun notify(type: String, title: String, body: String): Notification =
        Notification((notifications.maxOfOrNull { it.id } ?: 0) + 1, type, title, body, now()).also { notifications += it }

    @Synchronized fun markRead(ids: List<Long>) {
        val t = now()
        notifications.filter { it.id in ids && it.readAt == null }.forEach { it.readAt = t }
    }

    @Synchronized fun publishUpdate(versionName: String, versionCode: Int, bytes: ByteArray, changelog: String) {
        release = Release(versionName, versionCode, bytes, changelog, now())
    }

    companion object {
        fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "txt", "log" -> "text/plain"
            "md" -> "text/markdown"
            "csv" -> "text/csv"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "mp4" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }
}
