/*
 * Keeps a per-customer cache of agreement titles and submits agreement sign forms. The cache sits
 * in the companion, so all instances share it, and each read or write is keyed by the current
 * user's customer id. The sign method runs the service call as a timed stream and maps the
 * response to false when it did not succeed. On success it compares the titles against the cached
 * ones and then empties the whole cache.
 */
package agreement

import agreement2.AgreementService
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.AgreementSignFormQuery
import app.network.FailureResult
import user.UserRepository

/**
 * Registers user's agreed agreements
 * */

class AgreementStateRepository {


    companion object {

        /**
         * Customer id to the titles added for that customer, in insertion order; duplicates are
         * kept.
         */
        private var agreementTitles: MutableMap<String,MutableList<String>> =
            HashMap<String,MutableList<String>>()

         /**
          * Does nothing when there is no current user or it has no customer id.
          */
         fun addTitle(name:String){
             UserRepository.currentUser?.customerId?.let { customerId ->
                 //check if cache contains the specified customer's data
                 if (!agreementTitles.containsKey(customerId)) {
                     agreementTitles[customerId] = mutableListOf()
                 }
                 agreementTitles[customerId]!!.add(name)
             }
         }
         fun clearTitles() {
             agreementTitles.clear()
         }

         /**
          * Returns null when no user is set or no titles were added for that customer.
          */
         fun getTitles(): MutableList<String>? {
             val user = UserRepository.currentUser
             return agreementTitles[user?.customerId]
         }
         fun hasTitles():Boolean{
             return  agreementTitles[UserRepository.currentUser?.customerId]?.isNotEmpty()?:false
         }
    }


    fun sign(
        form: AgreementSignFormQuery,
        agreementTitle: String
    ): RequestState<Boolean, FailureResult> {

        return TimedStreamFlow<_, Boolean> {
            val response = AgreementService().addAgreement(form)
            return@TimedStreamFlow response
        }.withDataMapper { response->
            if(!response.success){
                return@withDataMapper false
            }
            // A cached title matches when any word of the normalized agreement title contains the
            // whole normalized cached title, or is contained in it.
            getTitles()?.find {
                val normalized1 = normalizeTitle(agreementTitle)
                val normalized2 = normalizeTitle(it)

                normalized1.split(" ").any {
                    it.contains(normalized2) ||
                            normalized2.contains(it)
                }
            }
            // Clears the titles of every customer, not only the current one, after each successful
            // sign.
            clearTitles()
            return@withDataMapper true
        }.collect()
    }

    /**
     * Replaces punctuation with spaces and collapses whitespace, so titles can be compared word by word
     * */
    private fun normalizeTitle(title:String):String{
        // For example, "Terms, v2.0" becomes "Terms  v2 0", and the next step turns it into "Terms
        // v2 0".
        val cleaned1 = Regex("\\p{P}") // punctuation marks
            .replace(title," ") //replace with single space
        return Regex("\\s+") // runs of whitespace
            .replace(cleaned1," ")
    }

}
