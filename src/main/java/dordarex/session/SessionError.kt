/*
 * Failures that stop a session from starting, each with a fixed message.
 */
package dordarex.session

/// 建会话起不来的原因。
sealed class SessionError(message: String) : Exception(message) {
    data class RoleUnbound(val role: Role) : SessionError("角色没绑模型：$role")
    data class KeyMissing(val role: Role) : SessionError("角色的账户没有 key：$role")
    data object TrialExhausted : SessionError("试用额度已用完")
}
