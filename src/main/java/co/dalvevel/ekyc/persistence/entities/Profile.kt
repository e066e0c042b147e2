package co.dalvevel.ekyc.persistence.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * loginToken and mobile have no defaults, so every Profile needs both values.
 */
@Entity(tableName = "Profile")
data class Profile(@PrimaryKey(autoGenerate = true) var id: Long = 0,
                   var loginToken: String,
                   var mobile: String)
