/*
 * Wraps a non-null pre-state as VarInfoData and hands it back unchanged through getPreState.
 */
package se.melnenex.sicstus.core.model;

public class PreStateData<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>,
    TVarDomain extends VarDomain<TVarDomain>>
    implements VarInfoData
{

    private final TVarInfoState iPreState;

    public PreStateData( TVarInfoState preState ) {
	assert preState != null;
	this.iPreState = preState;
    }

    public final TVarInfoState getPreState() {
	return this.iPreState;
    }
}
