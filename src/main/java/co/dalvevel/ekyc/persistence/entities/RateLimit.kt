/*
 * Room table row that records a step name with its creation time in milliseconds.
 */
package co.dalvevel.ekyc.persistence.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "RateLimit")
data class RateLimit(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val step: String,
    val time: Long = System.currentTimeMillis()
)
