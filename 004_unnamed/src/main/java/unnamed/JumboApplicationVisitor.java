/*
 * Each visited class is first created on the wrapped visitor, then wrapped in a JumboClassVisitor,
 * so method bodies are rewritten before reaching the writer.
 */
package unnamed;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * Application visitor that wraps every class in a JumboClassVisitor.
 */
class JumboApplicationVisitor extends ApplicationVisitor{
	final JumboConverter jumbo;

	public JumboApplicationVisitor(JumboConverter parent, int api, ApplicationVisitor av) {
		super(api, av);
		this.jumbo = parent;
	}

	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature,
			String superName, String[] interfaces) {
		// The downstream class visitor becomes the delegate, so output still flows to it.
		ClassVisitor delegate = av.visitClass(access, name, signature, superName, interfaces);
		return new JumboClassVisitor(jumbo, api, delegate);
	}

}
