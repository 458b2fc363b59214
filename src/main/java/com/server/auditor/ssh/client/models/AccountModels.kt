package com.server.auditor.ssh.client.models

// The plans the profile screen shows. days, hours and minutes are what is left until the plan's
// end (days is -1 once it has ended); percents is the share of the plan's period still left.

data class PremiumAccount(val hasTrial: Boolean, val days: Long, val hours: Long, val minutes: Long, val percents: Int)

data class TeamTrialAccount(
    val teamName: String, val ownerName: String,
    val days: Long, val hours: Long, val minutes: Long, val percents: Int
)

data class TeacherAccount(val days: Long, val isSyncLocked: Boolean)

data class StudentAccount(val days: Long, val isSyncLocked: Boolean)

data class TeamOwnerAccount(val teamName: String, val days: Long, val hours: Long, val percents: Int, val isSyncLocked: Boolean)

data class TeamMemberAccount(val teamName: String, val managerName: String, val days: Long)
