/*
 * Passes each string it receives to RoomRepository._init_$lambda$0 and returns the result.
 */
package ir.alrelix.mobile.data

class RoomRepositoryExternalSyntheticLambda12 : (String) -> Any? {

    override fun invoke(value: String): Any? {
        return RoomRepository.`_init_$lambda$0`(value)
    }
}
