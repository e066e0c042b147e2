/*
 * Room entity for the Process table, holding one process's ids, personal details, video text,
 * time, active flag and phrase.
 */
package co.dalvevel.ekyc.persistence.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room autogenerates id on insert while it is 0, and every other column has a default, so a
 * Process can be built with no arguments.
 */
@Entity(tableName = "Process")
data class Process(@PrimaryKey(autoGenerate = true) var id: Long = 0,
                   var processId: String = "",
                   var sejamCode: String = "",
                   var nationalCode: String = "",
                   var idSerial: String = "",
                   var mobile: String = "",
                   var firstName: String = "",
                   var lastName: String = "",
                   var gender: String = "",
                   var videoText: String? = "",
                   var time: Long? = 0,
                   var active: Boolean = false,
                   var phrase: String? = null)
