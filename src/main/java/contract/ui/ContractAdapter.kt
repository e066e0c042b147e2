/*
 * Shows each contract as a row with a title, a description and a checkbox, and keeps the checked
 * contracts in a list that callers read through getCheckedContracts. Every checkbox change adds
 * the entity to that list or removes it, then invokes onTouchCheckBox. A contract whose contractId
 * appears in selectedContracts is checked the first time its row is bound. That happens through
 * the same listener, so the contract enters the list and fires the callback just as a tap would.
 */
package contract.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.dto.SignableContractsDto
import app.ui.binding.LayoutContractItemBinding

class ContractAdapter(
    private val contracts: List<SignableContractsDto>,
    private val selectedContracts: List<SignableContractsDto>,
    private val onTouchCheckBox: (() -> Unit)
) : RecyclerView.Adapter<ContractAdapter.ContractViewHolder>() {

    private val checkedContracts = ArrayList<SignableContractsDto>()

    /**
     * Records which preselected contracts were already checked, so a rebind after the user
     * unchecks one does not check it again.
     */
    private val preselectionApplied = ArrayList<SignableContractsDto>()

    /**
     * Returns the adapter's own list rather than a copy, so it keeps reflecting later checkbox
     * changes.
     */
    fun getCheckedContracts(): ArrayList<SignableContractsDto> = checkedContracts

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContractViewHolder {
        val binding = LayoutContractItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ContractViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ContractViewHolder, position: Int) {
        holder.bind(contracts[position])
    }

    override fun getItemCount(): Int {
        return contracts.size
    }

    inner class ContractViewHolder(private val binding: LayoutContractItemBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(entity: SignableContractsDto) {
            with(binding) {
                contractTitleTextView.text = entity.contractTypeTitle
                descriptionTextView.text = entity.description
                // A recycled row still carries a listener bound to its previous entity. Removing
                // it first stops the isChecked assignment below from changing that entity's entry.
                ckContract.setOnCheckedChangeListener(null)
                ckContract.isChecked = checkedContracts.contains(entity)
                ckContract.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked)
                        checkedContracts.add(entity)
                    else
                        checkedContracts.remove(entity)

                    onTouchCheckBox.invoke()
                }
                // contractId is matched against selectedContracts, while preselectionApplied and
                // checkedContracts compare whole entities through equals.
                if (selectedContracts.map {it.contractId}.contains(entity.contractId) && !preselectionApplied.contains(entity)) {
                    preselectionApplied.add(entity)
                    ckContract.isChecked = true
                }
            }
        }
    }
}
