// Stand-in for the chat server: the plain HTTP endpoints - GET /info, POST /login (with invite and
// friend invite codes), POST /invites/preview, POST /upload (bytes kept in memory) and
// GET /public/<name> (serves uploaded bytes with an ETag, 304 when it matches; private files need their
// accessToken, which must not have expired); POST /agora/<appId>/<channel> is the network of the Agora stand-in
// (ScreenRoutes.kt).
package chat.inorivoice.stub

import java.net.InetAddress
import java.net.URLConnection
import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object Http {
    private const val MAX_UPLOAD = 25 * 1024 * 1024

    fun handle(server: StubServer, request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, json("message" to "Bad request"))
        val path = url.encodedPath
        return when {
            request.method == "GET" && path == "/info" -> reply(200, json(
                "typedFriendInviteLogin" to true, "invitePreview" to true, "version" to server.version,
                "hasPassword" to (server.store.serverPassword != null), "release" to server.store.release,
            ))
            request.method == "POST" && path == "/login" -> login(server.store, body(request), InetAddress.getByName(url.host).hostAddress)
            request.method == "POST" && path == "/invites/preview" -> preview(server.store, body(request).optString("code"), server.store.tokens[request.getHeader("x-token").orEmpty()])
            request.method == "POST" && path == "/upload" -> upload(server.store, request)
            request.method == "GET" && path.startsWith("/public/") ->
                download(server.store, URLDecoder.decode(path.removePrefix("/public/"), "UTF-8"), url.queryParameter("accessToken"), request.getHeader("If-None-Match"))
            request.method == "POST" && path.startsWith("/agora/") -> reply(200, agoraChannel(server.store, path.removePrefix("/agora/"), body(request)))
            else -> reply(404, json("message" to "Not found: ${request.method} $path"))
        }
    }

    private fun login(store: Store, body: JSONObject, address: String): MockResponse {
        val identity = body.optString("identity").trim()
        val password = body.optString("password")
        if (identity.isEmpty()) return fail(400, "identity", "Username is required")
        if (password.isEmpty()) return fail(400, "password", "Password is required")
        val user = store.userByName(identity)
        if (user == null || user.password != password) return fail(401, "password", "Invalid credentials")
        body.optString("invite").takeIf { it.isNotBlank() }?.let { code ->
            val invite = findInvite(store, code) ?: return fail(400, "invite", "This invitation is invalid or cannot be accepted")
            if (store.member(user.id, invite.communityId) == null) {
                if (invite.maxUses > 0 && invite.uses >= invite.maxUses) return fail(400, "invite", "This invitation is invalid or cannot be accepted")
                store.join(user.id, invite.communityId, invite.temporary)
                invite.uses++
            }
        }
        body.optString("friendInvite").takeIf { it.isNotBlank() }?.let { code ->
            val inviter = store.friendInvites[code.trim()] ?: return fail(400, "friendInvite", "This friend invitation is invalid or cannot be accepted")
            val relation = store.relations[user.id to inviter]
            // A friend request, as relationships.request makes; one the inviter had already sent makes them friends.
            if (inviter != user.id && relation != "friend" && relation != "blocked" && store.relations[inviter to user.id] != "blocked") {
                store.setRelation(user.id, inviter, if (relation == "incoming") "friend" else "outgoing")
            }
        }
        store.recordLogin(user.id, address)
        return reply(200, json("token" to store.login(user.id), "userId" to user.id))
    }

    private fun findInvite(store: Store, code: String): Invite? =
        store.invites.values.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) && store.communities.containsKey(it.communityId) }

    private fun preview(store: Store, code: String, userId: Int?): MockResponse {
        val invite = findInvite(store, code) ?: return reply(404, json("message" to "Invite not found"))
        val community = store.communities.getValue(invite.communityId)
        return reply(200, json(
            "code" to invite.code, "temporary" to invite.temporary, "uses" to invite.uses, "maxUses" to invite.maxUses,
            "alreadyMember" to (userId != null && store.member(userId, invite.communityId) != null),
            "community" to json("id" to community.id, "name" to community.name, "icon" to community.icon, "description" to community.description,
                "memberCount" to store.members.count { it.communityId == community.id }),
            "inviter" to store.users[invite.createdBy]?.let { json("id" to it.id, "name" to it.name) },
        ))
    }

    private fun upload(store: Store, request: RecordedRequest): MockResponse {
        val userId = store.tokens[request.getHeader("x-token").orEmpty()] ?: return reply(401, json("error" to "Invalid token"))
        val name = URLDecoder.decode(request.getHeader("x-file-name").orEmpty(), "UTF-8").substringAfterLast('/').trim()
        if (name.isEmpty()) return reply(400, json("error" to "Missing file name"))
        if (request.bodySize > MAX_UPLOAD) return reply(413, json("error" to "File too large"))
        val id = store.nextId(store.files.values.map { it.id })
        val stored = "$id-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        store.files[stored] = StoredFile(id, stored, name, request.body.readByteArray(), userId, private = true).apply { accessExpiresAt = System.currentTimeMillis() + store.fileLifetime }
        return reply(200, json("id" to stored))
    }

    private fun download(store: Store, name: String, accessToken: String?, ifNoneMatch: String?): MockResponse {
        val file = store.files[name] ?: return reply(404, json("message" to "File not found"))
        if (file.private && (accessToken != file.accessToken || file.accessExpired)) return reply(403, json("message" to "Access denied"))
        val type = URLConnection.guessContentTypeFromName(file.originalName) ?: "application/octet-stream"
        // The ETag names the bytes, so a client revalidating an unchanged copy gets 304 without them.
        val etag = "\"${file.bytes.contentHashCode().toUInt().toString(16)}\""
        if (ifNoneMatch == etag) return MockResponse().setResponseCode(304).setHeader("ETag", etag)
        return MockResponse().setResponseCode(200).setHeader("Content-Type", type).setHeader("ETag", etag).setBody(Buffer().write(file.bytes))
    }

    private fun body(request: RecordedRequest): JSONObject = try { JSONObject(request.body.readUtf8()) } catch (e: Exception) { JSONObject() }

    private fun fail(status: Int, field: String, message: String) = reply(status, json("errors" to json(field to message), "message" to message))

    private fun reply(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
}
