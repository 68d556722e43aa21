/*
 * Specializes the metadata harvester so that its class-info factories return FlaggedClassInfo
 * objects, which carry a mutable flags field, and its class-visitor factory returns an
 * AgentClassVisitor, which picks agent-specific method visitors.
 */
package unnamed;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * Harvests metadata using {@link FlaggedClassInfo} and {@link AgentClassVisitor}.
 */
public class AgentMetadataHarvester extends MetadataHarvester {
	
	/**
	 * Constructor
	 * 
	 * @param api
	 * @param applicationVisitor 
	 */
	public AgentMetadataHarvester(int api, ApplicationVisitor applicationVisitor) {
		super(api, applicationVisitor);
	}

	@Override
	protected ListenerClassVisitor createClassVisitor(int api, ClassVisitor cv, String className, ClassInfo classInfo) {
		return new AgentClassVisitor(api, cv, className, classInfo);
	}

	/**
	 * Both overloads return FlaggedClassInfo, so FlaggedClassInfo.isMarked can cast metadata built
	 * here without failing.
	 */
	@Override
	protected ClassInfo createClassInfo(String name) {
		return new FlaggedClassInfo(name);
	}

	@Override
	protected ClassInfo createClassInfo(String name, int access, String[] interfaces, ClassInfo superClass, String[] attributes) {
		return new FlaggedClassInfo(name, access, interfaces, superClass, attributes);
	}
}
