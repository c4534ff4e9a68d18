-- Concepts that SparqlQueryTest looks up through http://ontology.example/mt#concept.
DROP DATABASE IF EXISTS dartmt;
CREATE DATABASE dartmt CHARACTER SET utf8mb4;
USE dartmt;
CREATE TABLE tcm (
	id INT NOT NULL PRIMARY KEY,
	concept VARCHAR(100) NOT NULL
) DEFAULT CHARSET=utf8mb4;
INSERT INTO tcm (id, concept) VALUES
	(1, '清朝'),
	(2, '清朝医家'),
	(3, '明朝'),
	(4, '大黄');
