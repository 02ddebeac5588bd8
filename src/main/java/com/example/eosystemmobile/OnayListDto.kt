/*
 * Pairs one log identifier with its ordered list of approval entries.
 */
package com.example.eosystemmobile

data class OnayListDto(
    val logId: Long,
    val onayList: List<OnayListItem>
)
