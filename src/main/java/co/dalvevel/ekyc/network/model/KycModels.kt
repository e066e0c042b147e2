package co.dalvevel.ekyc.network.model

/** One step of a process as the step inquiry lists it. */
class InquiryProcessStep(val step: StepStatus?, val stepStatus: ProcessStepStatus?)

/** The server's switch for the whole module. */
class RemoteConfigResponse(val active: Boolean) : BaseResponse()

/** The Sejam status read with the customer's Sejam one-time code. */
class SejamInquiryResponse(val sejamStatus: String?) : BaseResponse()
